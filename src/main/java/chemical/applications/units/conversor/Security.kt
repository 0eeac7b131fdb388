package chemical.applications.units.conversor

import android.util.Base64

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by the store's key for this app.
 */
object Security {

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the
     * X.509-encoded RSA key base64PublicKey. A key that cannot be decoded throws IOException.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (signedData.isEmpty() || signature.isEmpty()) return false
        val key = generatePublicKey(base64PublicKey)
        return try {
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        return try {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)))
        } catch (e: IllegalArgumentException) {
            throw IOException("Undecodable public key", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Invalid public key", e)
        }
    }
}
