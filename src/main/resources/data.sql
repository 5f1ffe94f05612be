insert into oauth_client_details (client_id, client_name, resource_ids, client_secret, scope, authorized_grant_types)
values ('oneid', 'OneID', 'resourceId', '$2a$10$H.NT/iGsp1gbqsq52yIydewdFeFmDOvVXoueShAUzregB2huMn8GC', 'read',
        'password,refresh_token,authorization_code')
on conflict do nothing;

insert into roles (id, client_id, name, default_role)
values ('00000000-0000-0000-0000-000000000001', 'oneid', 'admin', false)
on conflict do nothing;

insert into users (id, name, surname, username, password, account_non_locked)
values ('00000000-0000-0000-0000-000000000001', 'Admin', 'Admin', 'admin',
        '$2a$10$8lh7nbMlClAt2R2ljM3g0u5FQczbaMi/BU40cGAVnbyVA8AHt5.vi', true)
on conflict do nothing;

insert into user_roles (user_id, role_id)
values ('00000000-0000-0000-0000-000000000001', '00000000-0000-0000-0000-000000000001')
on conflict do nothing;
