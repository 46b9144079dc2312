// Stand-ins for the host runtime's object bases and JSON marker (io.dcloud.uts). The host maps
// its JS objects onto subclasses of these; the plug-in only extends them.
package io.dcloud.uts

/** Marks a field that JSON parsing must find set. */
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()
