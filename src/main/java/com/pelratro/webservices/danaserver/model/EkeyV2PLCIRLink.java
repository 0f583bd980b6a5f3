package com.pelratro.webservices.danaserver.model;

/**
 * Nested model of EkeyV2PLCIR (its link); none of its members is read by the app.
 */
public class EkeyV2PLCIRLink {
}
