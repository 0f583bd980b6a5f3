/*
 * Gson type token that carries the ScanResult type for deserialization.
 */
package com.gallanor.danalockde

import android.bluetooth.le.ScanResult

import com.google.gson.reflect.TypeToken

class ScanResultTypeToken : TypeToken<ScanResult>()
