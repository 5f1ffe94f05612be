create table if not exists users (
    id uuid primary key,
    name text,
    surname text,
    username text not null unique,
    password text,
    phone text,
    pnfl text,
    inn text,
    account_non_locked boolean not null default true,
    juridic_inn text
);

create table if not exists oauth_client_details (
    client_id varchar(256) primary key,
    client_name text,
    resource_ids text,
    client_secret text,
    scope text,
    authorized_grant_types text,
    web_server_redirect_uri text,
    authorities text,
    access_token_validity integer,
    refresh_token_validity integer,
    additional_information text,
    autoapprove text
);

create table if not exists roles (
    id uuid primary key,
    client_id varchar(256) not null references oauth_client_details (client_id),
    name text not null,
    default_role boolean not null default false
);

create table if not exists user_roles (
    user_id uuid not null references users (id),
    role_id uuid not null references roles (id),
    primary key (user_id, role_id)
);

create table if not exists timed_uuid (
    id text primary key,
    created_date timestamp not null
);

create table if not exists oauth_code (
    code text,
    authentication bytea
);
