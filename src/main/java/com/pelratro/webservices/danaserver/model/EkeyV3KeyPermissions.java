package com.pelratro.webservices.danaserver.model;

/**
 * Nested model of the key records; none of its members is read by the app.
 */
public class EkeyV3KeyPermissions {
}
