/*
 * Top-level values shared across the app: server base addresses, partner-specific redirect and
 * manual links, geofence settings and mutable version and client values. The two server addresses
 * read through System.getProperty fall back to the fixed default when the property is unset.
 */
package com.gallanor.danalockde

//These constants and variables are globally used by several classes,
//therefore they sit outside the classes as globals.
//======================================================================
val emaildomain = "@vendor.example"
val emaildomain_gerda = "@partner-one.example"
val danaserver = System.getProperty("lockserver.url", "https://api.pelratro.com")
val danaserversdk = "https://api.pelratro.com"
val firebaseserver = System.getProperty("lockserver.push.url", "https://notifications.example/")
val appredirect = "http://www.vendor.example/app/appredirect.html?"
val appredirect_biffar = "http://www.vendor.example/partner-two/appredirect.html?"
val appredirect_schueco = "http://www.vendor.example/partner-three/appredirect.html?"
val appredirect_bks = "http://www.vendor.example/partner-four/appredirect.html?"
val appredirect_gerda = "http://partner-one.example/administrator/appredirect.html?"
val manuallink = "https://www.vendor.example/anleitungen.html"
val manuallink_biffar = "http://www.partner-two.example/downloads/Anleitung-App.pdf"
val manuallink_schueco = "https://vendor.example/partner-three/anleitungen.html"
val manuallink_gerda = "https://www.partner-one.example/wsparcie-techniczne/faq"
/**
 * Geofence radius in meters, used by creategeofencestep1 whenever the stored radius preference is
 * 0.
 */
val AC_GeofenceRadiusDefault = 800F
/**
 * The private setters leave these four values writable only from this file; 180000 ms is 3
 * minutes.
 */
var AC_OreoGeofenceService_INTERVAL: Long = 180000 //In Milliseconds
    private set
var AC_OreoGeofenceService_DISTANCE: Float = 350F //In Meters
    private set
/**
 * This pair has a shorter interval (120000 ms, 2 minutes) and a smaller distance than the pair
 * above.
 */
var AC_OreoGeofenceService_INTERVAL_high: Long = 120000 //In Milliseconds
    private set
var AC_OreoGeofenceService_DISTANCE_high: Float = 100F //In Meters
    private set
var latestV3FW = "0.8.2"
var myclientid = "YOUR_CLIENT_ID"
