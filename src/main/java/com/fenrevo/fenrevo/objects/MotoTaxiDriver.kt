package com.fenrevo.fenrevo.objects

/** The driver who accepted a moto-taxi ride (from the push data). */
class MotoTaxiDriver(
    var displayName: String?,
    var photoUrl: String?,
    var vehiclePlate: String?,
    var driverLat: Double,
    var driverLng: Double,
    var driverToPickupDuration: Long,
    var phoneNumber: String?
) : GsonParcelable(), java.io.Serializable {
    companion object {
        @JvmField val CREATOR = GsonCreator(MotoTaxiDriver::class.java)
    }
}
