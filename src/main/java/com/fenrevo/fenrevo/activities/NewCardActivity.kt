/*
 * Shows a form for adding a card, or for refreshing the balance of a saved card when the intent
 * asks for balance only, then fetches the balance from the city's configured endpoint and opens
 * CardBalance with the result. When adding, the card id is first checked against the Firestore
 * cards collection for the current user and city. Only when no match is found does the balance
 * request run, and a successful response then adds a new card document. In balance-only mode a
 * successful response updates the saved card's document instead. Network work runs on the IO
 * dispatcher inside uiScope, which onDestroy cancels, and views are touched only back on the main
 * thread.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import app.styles.ApiClient
import util.AppUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Tarjeta
import com.fenrevo.fenrevo.objects.UalabeeUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class NewCardActivity : BaseActivity() {
	private val tag = "NewCardActivity"
	/**
	 * Set from intent extras in onCreate and null when an extra is absent; card is used only in
	 * balance-only mode, by the submit handler and updateCard.
	 */
	var cityConfig: ConfigCiudad? = null
	var onlyBalance = false
	var card: Tarjeta? = null
	/**
	 * Owns the captcha and balance coroutines; cancelling it in onDestroy stops them from reaching
	 * views after the activity is gone.
	 */
	private val uiScope = MainScope()
	/**
	 * Assigned in initViews; reading any of these before onCreate has run throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var etCardName: EditText
	lateinit var etCardId: EditText
	lateinit var etCaptcha: EditText
	lateinit var ivCaptcha: SimpleDraweeView
	lateinit var loaderCard: LinearLayout
	lateinit var llCaptcha: LinearLayout
	lateinit var flCaptchaText: FrameLayout
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_card_new)
		// The extras must be read before initViews, which branches on onlyBalance and cityConfig.
		cityConfig = intent.getParcelableExtra<ConfigCiudad?>("extra-config-ciudad")
		onlyBalance = intent.getBooleanExtra("extra-only-balance", false)
		card = intent.getParcelableExtra("extra-card")

		initViews()
	}

	override fun onDestroy() {
		uiScope.cancel()
		super.onDestroy()
	}

	private fun initViews() {
		//Config Toolbar
		val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		val titleText: TextView = toolbar.findViewById(R.id.toolbar_title)
		val ivBack = findViewById<ImageView>(R.id.iv_back)
		ivBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

		// Set Logo
		val cityLogo = findViewById<ImageView>(R.id.iv_city_logo)
		cityLogo.setColorFilter(resources.getColor(R.color.white))

		//Views
		etCardName = findViewById(R.id.et_card_name)
		val ivTrbCapacity = findViewById<ImageView>(R.id.iv_trb_capacity)
		val ivTrbCapacity2 = findViewById<ImageView>(R.id.iv_trb_capacity_2)
		val tvCardIdLabel = findViewById<TextView>(R.id.tv_card_id)
		etCardId = findViewById(R.id.et_card_id)
		val tvCaptcha = findViewById<TextView>(R.id.tv_captcha)
		val btnSubmit = findViewById<ExtendedFloatingActionButton>(R.id.btn_submit_card)
		etCaptcha = findViewById(R.id.et_captcha)

		//Config Views
		etCaptcha.setOnEditorActionListener { v, actionId, event ->
			btnSubmit.performClick()
			true
		}

		//Views
		ivCaptcha = findViewById(R.id.iv_captcha)
		loaderCard = findViewById(R.id.loader_card)
		llCaptcha = findViewById(R.id.ll_captcha)
		flCaptchaText = findViewById(R.id.fl_captcha_text)
		val btnLoadCaptchaFab = findViewById<ExtendedFloatingActionButton>(R.id.fab_refresh_captcha)

		//Configure Views
		when (onlyBalance) {
			true -> {
				titleText.setText(R.string.nav_menu_card_balance)
				etCardName.visibility = View.GONE
				tvCardIdLabel.visibility = View.GONE
				etCardId.visibility = View.GONE
				tvCaptcha.visibility = View.GONE
				ivTrbCapacity.visibility = View.GONE
				ivTrbCapacity2.visibility = View.GONE
				btnSubmit.setText(R.string.msg_btn_balance_refresh)
			}
			false -> {
				titleText.setText(R.string.nav_menu_card_new)
				etCardName.setHint(resources.getString(R.string.et_card_name_label).uppercase(Locale.getDefault()))
				etCardId.setHint(resources.getString(R.string.tv_card_id).uppercase(Locale.getDefault()))
				// Each watcher swaps the field to the no-data background when it becomes empty and
				// back to the normal one once text is typed.
				etCardName.addTextChangedListener(object : TextWatcher {
					override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
					override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
					override fun afterTextChanged(s: Editable) {
						if (s.toString().isEmpty()) {
							etCardName.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
						} else {
							etCardName.background = resources.getDrawable(R.drawable.et_edit_text)
						}
					}
				})
				etCardId.addTextChangedListener(object : TextWatcher {
					override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
					override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
					override fun afterTextChanged(s: Editable) {
						if (s.toString().isEmpty()) {
							etCardId.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
						} else {
							etCardId.background = resources.getDrawable(R.drawable.et_edit_text)
						}
					}
				})
			}
		}
		etCaptcha.hint = resources.getString(R.string.et_card_captcha).uppercase(Locale.getDefault())
		etCaptcha.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable) {
				if (s.toString().isNotEmpty()) {
					etCaptcha.background = resources.getDrawable(R.drawable.et_edit_text)
				} else {
					etCaptcha.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
				}
			}
		})

		//Load image
		if (cityConfig != null && cityConfig!!.cardTypes!![0].cardUriCaptcha != null) {
			loadCaptcha()
		} else {
			llCaptcha.visibility = View.GONE
			flCaptchaText.visibility = View.GONE
		}

		//Events Click
		btnSubmit.setOnClickListener {
			if (onlyBalance) {
				// A required but empty captcha is flagged here. Otherwise the loader shows and the
				// saved card's name and id are sent; when card is null, no request starts.
				if (cityConfig != null && cityConfig!!.cardTypes!![0].cardUriCaptcha != null && etCaptcha.text.toString().isEmpty()) {
					etCaptcha.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
					Toast.makeText(this, R.string.msg_error_text_no_data, Toast.LENGTH_SHORT).show()
				} else {
					//Load balance of the saved card
					loaderCard.visibility = View.VISIBLE
					card?.let { fetchBalance(it.name, it.cardId, etCaptcha.text.toString()) }
				}
			} else {
				// Checks run in order (name, then id, then captcha), so only the first empty field
				// is flagged and toasted per tap.
				if (etCardName.text.toString().isEmpty()) {
					etCardName.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
					Toast.makeText(this, R.string.msg_error_card_name, Toast.LENGTH_SHORT).show()
				} else if (etCardId.text.toString().isEmpty()) {
					etCardId.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
					Toast.makeText(this, R.string.msg_error_card_id, Toast.LENGTH_SHORT).show()
				} else if (cityConfig != null && cityConfig!!.cardTypes!![0]!!.cardUriCaptcha != null && etCaptcha!!.text.toString().isEmpty()) {
					etCaptcha.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
					Toast.makeText(this, R.string.msg_error_text_no_data, Toast.LENGTH_SHORT).show()
				} else {
					//Query FireStore
					loaderCard.visibility = View.VISIBLE
					// The duplicate check runs before any balance request, and fetchBalance is
					// reached only through its callback.
					checkCardExists(etCardId.text.toString())
				}
			}
		}
		// Clearing the image and the typed answer before reloading keeps the text in step with the
		// image that will be shown.
		btnLoadCaptchaFab.setOnClickListener {
			ivCaptcha.setImageBitmap(null)
			etCaptcha.setText("")
			loadCaptcha()
		}
	}

	/**
	 * The current time in milliseconds is appended as "?<millis>" so each request has a distinct
	 * URL. The bitmap is fetched on IO and set on the main thread, and a null result leaves the
	 * view empty.
	 */
	private fun loadCaptcha() = uiScope.launch(Dispatchers.Main) {
		val bmp: Bitmap? = withContext(Dispatchers.IO) {
			ApiClient.getBitmap(cityConfig!!.cardTypes!![0].cardUriCaptcha + "?" + Date().time)
		}
		ivCaptcha.setImageBitmap(bmp)
	}

	/**
	 * Queries the cards collection for a document with the same city, card id and signed-in user.
	 * Any hit counts as a duplicate: the loader hides, the id field is flagged and the flow stops.
	 * A failed query hides the loader, shows a connection toast and reports to Crashlytics.
	 */
	private fun checkCardExists(cardId: String?) {
		val cardsCollection = AppUtils.firestore().collection("/global/users/cards")
		// city_id is compared as a string, the same way registerCard stores it. With cityConfig
		// null, cityConfig?.cityId.toString() yields the literal "null".
		val docRef = cardsCollection.whereEqualTo("city_id", cityConfig?.cityId.toString()).whereEqualTo("card_id", cardId).whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
		docRef.get().addOnCompleteListener { task ->
			if (task.isSuccessful) {
				val snapshot = task.result
				if (snapshot != null && snapshot.size() > 0) {
					loaderCard.visibility = View.GONE
					Toast.makeText(this, R.string.msg_error_login_no_unique, Toast.LENGTH_SHORT).show()
					etCardId.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
				} else {
					//Load Balance
					fetchBalance(etCardName.text.toString(), etCardId.text.toString(), etCaptcha.text.toString())
				}
			} else {
				Log.w(tag, "Listen failed.", task.exception)
				loaderCard.visibility = View.GONE
				Toast.makeText(this, R.string.msg_error_connection, Toast.LENGTH_LONG).show()
				if (task.exception != null) {
					FirebaseCrashlytics.getInstance().recordException(task.exception!!)
				}
			}
		}
	}

	/**
	 * Chooses the request shape by city id. City 22 posts a form body carrying the card number,
	 * and every other city uses a GET with id and captcha as path segments. With no cityConfig the
	 * result is null, which ends in the connection toast.
	 */
	private fun fetchBalance(cardName: String?, cardId: String?, captcha: String?) = uiScope.launch(Dispatchers.Main) {
		val json: JSONObject? = withContext(Dispatchers.IO) {
			val ciudad = cityConfig
			if (ciudad != null) {
				when (ciudad.cityId) {
					22 -> {
						val postData = "numero_tarjeta=$cardId&key=YOUR_API_KEY"
						ApiClient.request(ciudad.cardTypes!![0].cardUriBalance, postData, "POST")
					}
					else -> {
						// For a balance URI ending in "/balance", card id "123" and captcha "ab4",
						// the URL becomes ".../balance/123/ab4".
						ApiClient.get(
							ciudad.cardTypes!![0].cardUriBalance + "/" + cardId + "/" + captcha
						)
					}
				}
			} else {
				null
			}
		}
		// The loader hides here for every outcome, before the response is parsed.
		loaderCard.visibility = View.GONE
		// A missing or mistyped JSON key throws JSONException, and a bad number throws
		// NumberFormatException; both land in the catch and show the generic connection toast.
		try {
			if (json != null) {
				//Check city to Json data
				when (cityConfig!!.cityId) {
					22 -> {
						if (json.getBoolean("error")) {
							Toast.makeText(this@NewCardActivity, resources.getString(R.string.msg_error_api_invalid_no), Toast.LENGTH_LONG).show()
						} else {
							var cardBalance = json.getString("saldo_tarjeta")
							cardBalance = cardBalance.replace("$", "").replace(".", "")
							val balance = cardBalance.toDouble()
							// The pattern expects "dd/MM/yyyy HH:mm" in the device's default
							// locale and time zone. If parsing fails, latestUpdateDate keeps the
							// current time.
							val sdf: DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
							var latestUpdateDate = Date(System.currentTimeMillis())
							try {
								latestUpdateDate = sdf.parse(json.getString("fecha_saldo_tarjeta"))
							} catch (e: ParseException) {
								e.printStackTrace()
							}
							// registerCard and updateCard return without waiting for Firestore, so
							// CardBalance starts even if the write later fails.
							if (!onlyBalance) {
								registerCard(cardName!!, cardId!!, balance, latestUpdateDate)
							} else {
								updateCard(balance, latestUpdateDate)
							}
							val intent = Intent(this@NewCardActivity, CardBalance::class.java)
							intent.putExtra("extra-config-ciudad", cityConfig)
							intent.putExtra("extra-card-name", cardName)
							intent.putExtra("extra-card-balance", balance)
							intent.putExtra("extra-card-last-update", latestUpdateDate.time)
							startActivity(intent)
						}
					}
					else -> {
						// Any positive error code is shown as a toast. Code 1 also clears the
						// captcha field and reloads the image, code 2 flags the id field, and
						// codes with no mapping show the connection message.
						val errorNumber = json.getInt("error")
						if (errorNumber > 0) {
							val errorMessage: String?
							errorMessage = when (errorNumber) {
								1 -> {
									etCaptcha.setText("")
									loadCaptcha()
									resources.getString(R.string.msg_error_api_captcha)
								}
								2 -> {
									etCardId.background = resources.getDrawable(R.drawable.et_edit_text_no_data)
									resources.getString(R.string.msg_error_api_invalid_no)
								}
								3 -> resources.getString(R.string.msg_error_api_no_data)
								98 -> resources.getString(R.string.msg_error_api_srv_busy)
								99 -> resources.getString(R.string.msg_error_api_srv_err)
								else -> resources.getString(R.string.msg_error_connection)
							}
							Toast.makeText(this@NewCardActivity, errorMessage, Toast.LENGTH_LONG).show()
						} else {
							//No error
							val response = json.getJSONArray("saldos")
							// Only the first entry of the saldos array is used; an empty array
							// throws and falls into the catch.
							val responseData = response.getJSONObject(0)
							val balance = responseData.getDouble("saldo")
							var latestUpdateDate = Date(System.currentTimeMillis())
							// fechaSaldo is read as epoch milliseconds. When it is null the
							// current time stays, and when the key is absent isNull is true, so
							// the current time stays too.
							if (!json.isNull("fechaSaldo")) {
								latestUpdateDate = Date(json.getLong("fechaSaldo"))
							}
							if (!onlyBalance) {
								registerCard(cardName!!, cardId!!, balance, latestUpdateDate)
							} else {
								updateCard(balance, latestUpdateDate)
							}
							val intent = Intent(this@NewCardActivity, CardBalance::class.java)
							intent.putExtra("extra-config-ciudad", cityConfig)
							intent.putExtra("extra-card-name", cardName)
							intent.putExtra("extra-card-balance", balance)
							intent.putExtra("extra-card-last-update", latestUpdateDate.time)
							startActivity(intent)
						}
					}
				}
			} else {
				Toast.makeText(this@NewCardActivity, R.string.msg_error_connection, Toast.LENGTH_LONG).show()
			}
		} catch (e: Exception) {
			e.printStackTrace()
			Toast.makeText(this@NewCardActivity, R.string.msg_error_connection, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Adds a document with a generated id holding city_id as a string, the singleton's user id,
	 * the card fields, the balance and a Date timestamp. Both a completion listener and a failure
	 * listener are attached, so a failed add is logged by both.
	 */
	private fun registerCard(cardName: String, cardId: String, balance: Double, latestUpdateDate: Date) {
		val card: MutableMap<String, Any?> = HashMap()
		card["city_id"] = "${cityConfig?.cityId}"
		card["user_id"] = UalabeeUser.getInstance().userId
		card["card_id"] = cardId
		card["name"] = cardName
		card["balance"] = balance
		card["latest_update_time"] = latestUpdateDate
		println("card = $card")
		val cardsCollection = AppUtils.firestore().collection("/global/users/cards")
		cardsCollection.add(card).addOnCompleteListener(object : OnCompleteListener<DocumentReference> {
			override fun onComplete(task: Task<DocumentReference>) {
				// On success a register_card analytics event is logged with user profile and card
				// data; lat and lng are added only when a location is known.
				if (task.isSuccessful) {//Log event
					val bundle = Bundle()
					bundle.putString("user_id", UalabeeUser.getInstance().userId)
					bundle.putString("os", "android")
					if (UalabeeUser.getInstance().location != null) {
						bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
						bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
					}
					bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
					bundle.putString("user_gender", UalabeeUser.getInstance().gender)
					bundle.putString("card_id", cardId)
					bundle.putString("card_name", cardName)
					bundle.putString("balance", balance.toString())
					bundle.putString("latestUpdateTime", latestUpdateDate.toString())
					AppUtils.logEvent(this@NewCardActivity, "register_card", bundle)
				} else {
					Log.e(tag, task.exception.toString(), task.exception)
					// A breadcrumb is logged to Crashlytics before the exception itself is
					// recorded, so both appear in the same report.
					FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "NewCardActivity.saveCard:Line: " + AppUtils.logLine())
					if (task.exception != null) {
						FirebaseCrashlytics.getInstance().recordException(task.exception!!)
					}
				}
			}
		}).addOnFailureListener { e: Exception -> onRegisterFailure(e) }
	}

	private fun onRegisterFailure(e: Exception) {
		Log.e(tag, "onFailure: Firebase", e)
	}

	/**
	 * Writes only balance and latest_update_time to the saved card's document, addressed by its
	 * id. Nothing is written when no card came in the intent. The local map named card shadows the
	 * field, which is why the field is read as this.card.
	 */
	private fun updateCard(balance: Double, latestUpdateDate: Date) {
		val card: MutableMap<String, Any> = HashMap()
		card["balance"] = balance
		card["latest_update_time"] = latestUpdateDate
		if (this.card != null) {
			val collection = AppUtils.firestore().collection("/global/users/cards")
			// On success an update_card event is logged with the saved card's id and name rather
			// than the form fields, which are hidden in this mode.
			collection.document(this.card!!.id).update(card).addOnSuccessListener {
				//Log event
				val bundle = Bundle()
				bundle.putString("user_id", UalabeeUser.getInstance().userId)
				bundle.putString("os", "android")
				if (UalabeeUser.getInstance().location != null) {
					bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
					bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
				}
				bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
				bundle.putString("user_gender", UalabeeUser.getInstance().gender)
				bundle.putString("card_id", this.card!!.cardId)
				bundle.putString("card_name", this.card!!.name)
				bundle.putString("balance", balance.toString())
				bundle.putString("latestUpdateTime", latestUpdateDate.toString())
				AppUtils.logEvent(this@NewCardActivity, "update_card", bundle)
			}.addOnFailureListener { e: Exception -> onUpdateFailure(e) }
		}
	}

	/**
	 * Prints the stack trace, adds a Crashlytics breadcrumb and records the exception, so update
	 * failures reach Crashlytics through this one path.
	 */
	private fun onUpdateFailure(e: Exception) {
		e.printStackTrace()
		FirebaseCrashlytics.getInstance().log("E/" + this@NewCardActivity.javaClass.name + "NewCardActivity.updateCard:Line: " + AppUtils.logLine())
		FirebaseCrashlytics.getInstance().recordException(e)
	}
}
