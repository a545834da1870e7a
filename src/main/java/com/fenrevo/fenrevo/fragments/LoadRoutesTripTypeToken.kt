/*
 * Gson TypeToken subclass that captures the nullable Trip type at runtime.
 */
package com.fenrevo.fenrevo.fragments

import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.Trip

class LoadRoutesTripTypeToken : TypeToken<Trip?>()
