/*
 * Describes a transport card a city offers, with the pages used to check its balance and recharge
 * it. Gson writes the camelCase names and also reads the snake_case alternates, so both key styles
 * give the same object.
 */
package com.fenrevo.fenrevo.objects

import com.google.gson.annotations.SerializedName

/** A transport card a city sells: where to check its balance and recharge it. */
class CardType(
    @SerializedName(value = "cardTypeId", alternate = ["card_type_id"]) var cardTypeId: Int = 0,
    var name: String? = null,
    var url: String? = null,
    @SerializedName(value = "rechargeUrl", alternate = ["recharge_url"]) var rechargeUrl: String? = null,
    @SerializedName(value = "rechargeDisclamerText", alternate = ["recharge_disclamer_text"]) var rechargeDisclamerText: String? = null,
    @SerializedName(value = "cardUriCaptcha", alternate = ["card_uri_captcha"]) var cardUriCaptcha: String? = null,
    @SerializedName(value = "cardUriBalance", alternate = ["card_uri_balance"]) var cardUriBalance: String? = null
) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = GsonCreator(CardType::class.java)
    }
}
