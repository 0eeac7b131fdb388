/*
 * Sells one in-app product through Google Play Billing and remembers whether it is owned as a
 * boolean in shared preferences. Each resume reads the stored flag into isPremium and paints the
 * screen from it at once. It then opens a new billing connection that asks Play which items are
 * owned, and rewrites the flag when the query answers. Tapping the buy button fetches the
 * product's details and launches the purchase flow, whose result arrives in onPurchasesUpdated and
 * goes through handlePurchases for signature checking, acknowledgement and saving. setPremium is
 * the only method that turns isPremium into the visibility of the buy button, the owned notice and
 * the ad.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdView

import java.io.IOException
import java.util.ArrayList

/**
 * Passed as the listener to every billing client it builds, so results of any launched purchase
 * flow arrive in onPurchasesUpdated.
 */
class Premium : Fragment(), PurchasesUpdatedListener {
    /**
     * Replaced by a new client on each resume, and again when purchase finds it not ready. Being
     * lateinit, it is first assigned in checkLicense during onResume, which must run before
     * purchase uses it.
     */
    private lateinit var billingClient: BillingClient
    lateinit var adView: AdView
    var spS: SharedPreferences? = null
    var eS: SharedPreferences.Editor? = null
    var root: View? = null
    var B1: Button? = null
    var AP: TextView? = null
    var IV1: ImageView? = null
    /**
     * Ownership flag read from PURCHASE_KEY on resume and changed elsewhere only through
     * savePurchaseValueToPref, so the field and the stored value move together.
     */
    var isPremium: Boolean = false
    val GF: GeneralFunctions = GeneralFunctions()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in root because loadControls looks up every view from it.
        root = inflater.inflate(R.layout.premium, container, false)
        loadControls()
        B1!!.setOnClickListener { purchase() }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Order matters: isPremium must be loaded before setPremium and set_Ad read it.
        // checkLicense only starts asynchronous work, so the screen first shows the stored state
        // and may change later when Play answers.
        loadPreferences()
        checkLicense()
        setPremium()
        setIV1()
        GF.set_Ad(adView, requireContext(), isPremium)
    }

    private fun checkLicense() {
        // Create an instance of the Billing Client
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // Establish a connection to Google Play
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    // Query for the available product
                    val skuList = listOf(PRODUCT_ID)
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build()
                    // The returned details are not used here; a successful details query only
                    // gates the ownership check that follows.
                    billingClient.querySkuDetailsAsync(params) { skuResult, skuDetailsList ->
                        if (skuResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            // Check whether the user already owns the product
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP
                            ) { result, purchases ->
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    // Only a purchase that lists PRODUCT_ID, is PURCHASED and
                                    // passes verifyValidSignature sets the flag to true. If no
                                    // purchase qualifies, the stored value stays as it was.
                                    for (purchase in purchases) {
                                        if (PRODUCT_ID in purchase.skus &&
                                            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                            verifyValidSignature(purchase.originalJson, purchase.signature)
                                        ) {
                                            // The user owns the product
                                            savePurchaseValueToPref(true)
                                            setPremium()

                                        }
                                    }
                                } else {
                                    // A failed ownership query clears the flag, so a stored true
                                    // does not survive an unsuccessful check.
                                    savePurchaseValueToPref(false)
                                    setPremium()
                                }
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun loadControls() {
        B1 = root!!.findViewById(R.id.B1)
        AP = root!!.findViewById(R.id.already_premium)
        adView = root!!.findViewById(R.id.adView)
        IV1 = root!!.findViewById(R.id.IV1)
    }

    /**
     * Opens PREF_FILE and reads the flag, defaulting to false when nothing has been saved yet.
     */
    private fun loadPreferences() {
        spS = requireActivity().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        eS = spS!!.edit()
        isPremium = spS!!.getBoolean(PURCHASE_KEY, false)
    }



    /**
     * Picks the logo from the "theme_color" entry of the "options" preferences, falling back to
     * "red" when it is unset.
     */
    private fun setIV1() {
        val spT: SharedPreferences =
            requireContext().getSharedPreferences("options", Context.MODE_PRIVATE)
        val themeColor: String = spT.getString("theme_color", "red").toString()
        IV1!!.setImageDrawable(Theme.getLogo(requireContext(), themeColor))
        GF.spinView(IV1!!)
    }


    /**
     * Premium hides the buy button and the ad and shows the owned notice; otherwise the reverse.
     * It touches views directly, so it needs the views found by loadControls.
     */
    fun setPremium() {
        if (isPremium) {
            B1!!.visibility = View.GONE
            AP!!.visibility = View.VISIBLE
            adView.visibility = View.GONE
        } else {
            B1!!.visibility = View.VISIBLE
            AP!!.visibility = View.GONE
            adView.visibility = View.VISIBLE
        }
    }

    /**
     * Mode 0 is the value of MODE_PRIVATE, so this opens the same file that loadPreferences reads.
     */
    private val preferenceObject: SharedPreferences
        get() = requireActivity().applicationContext.getSharedPreferences(
            PREF_FILE,
            0
        )

    private val preferenceEditObject: SharedPreferences.Editor
        get() {
            val pref = requireActivity().applicationContext.getSharedPreferences(
                PREF_FILE,
                0
            )
            return pref.edit()
        }

    private val purchaseValueFromPref: Boolean
        get() = preferenceObject.getBoolean(PURCHASE_KEY, false)

    /**
     * isPremium is set before the write, so the field changes even if the write throws and the
     * exception is swallowed. apply() saves in the background.
     */
    private fun savePurchaseValueToPref(value: Boolean) {
        isPremium = value
        try {
            preferenceEditObject.putBoolean(PURCHASE_KEY, value).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Uses the current client when it is connected; otherwise it builds a fresh one and starts the
     * purchase only after setup reports OK, or shows an error toast.
     */
    private fun purchase() {
        if (billingClient.isReady) {
            initiatePurchase()
            //else reconnect service
        } else {
            billingClient = BillingClient.newBuilder(
                requireContext()
            ).enablePendingPurchases().setListener(this).build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase()
                    } else {
                        try {
                            GF.setCustomToast(
                                "Error " + billingResult.debugMessage,
                                requireActivity().applicationContext,
                                1,
                                0,
                                resources.getDimension(R.dimen.toast_margin),
                                resources.getDimension(R.dimen.text_toast_size),
                                R.drawable.custom_toast
                            )
                        } catch (ignored: Exception) {
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    /**
     * Asks Play for the product's details and starts the billing flow with the first entry
     * returned. An empty list or a non-OK result only produces a toast.
     */
    private fun initiatePurchase() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(PRODUCT_ID)
        val params =
            SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    billingClient.launchBillingFlow(
                        requireActivity(),
                        flowParams
                    )
                } else {
                    GF.setCustomToast(
                        "Purchase Item not Found",
                        requireActivity().applicationContext,
                        1,
                        0,
                        resources.getDimension(R.dimen.toast_margin),
                        resources.getDimension(R.dimen.text_toast_size),
                        R.drawable.custom_toast
                    )
                }
            } else {
                GF.setCustomToast(
                    " Error " + billingResult.debugMessage,
                    requireActivity().applicationContext,
                    1,
                    0,
                    resources.getDimension(R.dimen.toast_margin),
                    resources.getDimension(R.dimen.text_toast_size),
                    R.drawable.custom_toast
                )
            }
        }
    }

    /**
     * Results other than OK and ITEM_ALREADY_OWNED, such as a user cancel, change nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    handlePurchases(purchases)
                }
            }

            // Buying an already owned item reloads the owned purchases, so the same handling can
            // restore the premium state.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> billingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP
            ) { result, alreadyPurchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchases(alreadyPurchases)
                }
            }

            else -> {}
        }
    }

    /**
     * For example, a PURCHASED purchase whose first SKU is PRODUCT_ID, with a valid signature and
     * not yet acknowledged, is sent for acknowledgement, and ackPurchase then saves true. If it is
     * already acknowledged but the stored flag is false, true is saved here directly. PENDING and
     * UNSPECIFIED_STATE purchases of the product save false.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        //if item newly purchased
        for (purchase in purchases) {
            if (PRODUCT_ID == purchase.skus[0] && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                //if signature is valid it means now user is premium
                val isSignatureValid = verifyValidSignature(
                    purchase.originalJson,
                    purchase.signature
                )
                // The return ends the whole loop, so any later purchases in the list are not
                // examined.
                if (!isSignatureValid) {
                    savePurchaseValueToPref(false)
                    setPremium()
                    return
                }
                //if item is purchased and not Acknowledged
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    // Premium is granted in ackPurchase only once Play confirms the
                    // acknowledgement.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase)
                } else if (!spS!!.getBoolean(PURCHASE_KEY, false)) {
                    //if purchase is Acknowledged but purchase state was not saved in preference, save it to preference managed by shared preference
                    savePurchaseValueToPref(true)
                    setPremium()
                }
            } else if (PRODUCT_ID == purchase.skus[0] && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                savePurchaseValueToPref(false)
                setPremium()
            } else if (PRODUCT_ID == purchase.skus[0] && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                savePurchaseValueToPref(false)
                setPremium()
            }
        }
    }

    /**
     * Runs when Play answers an acknowledgement. Only an OK answer saves true, updates the screen
     * and shows the "Item Purchased" toast; any other answer leaves state unchanged.
     */
    var ackPurchase =
        AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                //if purchase is acknowledged save purchase state
                savePurchaseValueToPref(true)
                setPremium()
                GF.setCustomToast(
                    "Item Purchased", requireActivity().applicationContext, 1, 0,
                    resources.getDimension(R.dimen.toast_margin),
                    resources.getDimension(R.dimen.text_toast_size),
                    R.drawable.custom_toast
                )
            }
        }

    /**
     * Hands the purchase JSON and its signature, with the key, to Security.verifyPurchase. An
     * IOException counts as an invalid signature.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        var isValid: Boolean
        try {

            val base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
            isValid = Security.verifyPurchase(base64Key, signedData, signature)

        } catch (e: IOException) {
            isValid = false
        }
        return isValid
    }

    /**
     * The try guards the case where no client was ever connected or assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            billingClient.endConnection()
        } catch (ignored: Exception) {
        }
    }

    /**
     * PRODUCT_ID must match the product configured in Play. PREF_FILE and PURCHASE_KEY name the
     * stored ownership flag.
     */
    companion object {
        const val PREF_FILE = "settings"
        const val PURCHASE_KEY = "is_pro"
        const val PRODUCT_ID = "uc_premium"
    }
}
