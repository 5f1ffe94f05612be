/*
 * UserDetailsImpl starts at PHYSICAL, and the login is set to JURIDIC when the EImzo response has
 * a juridicInn.
 */
package uz.alva.oneidoauth.entity;

public enum EIMZO_TYPE {
    JURIDIC,
    PHYSICAL;
}
