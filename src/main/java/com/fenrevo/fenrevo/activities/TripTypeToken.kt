/*
 * Subclasses Gson's TypeToken to capture the Trip type.
 */
package com.fenrevo.fenrevo.activities

import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.Trip

class TripTypeToken : TypeToken<Trip>()
