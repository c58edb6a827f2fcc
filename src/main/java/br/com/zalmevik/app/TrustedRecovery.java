/*
 * Binds this device to the server with an RSA key held in the Android Keystore. enroll creates the
 * key pair if it is absent and posts its public key as PEM, along with ANDROID_ID and an
 * installation token. recover later proves that this device holds the key by signing a server
 * nonce. Both go through Api.call to the same endpoint. recover throws unless the key already
 * exists, and pair(true) in enroll is the only code here that creates it.
 */
package br.com.zalmevik.app;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONObject;

final class TrustedRecovery {
    private static final String ALIAS = "myplayer_device_trust_rsa_v1";
    private final Context context;

    TrustedRecovery(Context ctx) { context = ctx.getApplicationContext(); }

    private String androidId() throws Exception {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID, or one shorter than 8 characters, aborts both enroll and recover.
        if (id == null || id.length() < 8) throw new Exception("ANDROID_ID_UNAVAILABLE");
        return id;
    }
    private KeyStore store() throws Exception {
        // AndroidKeyStore must be loaded before it can be queried; the null argument means no
        // stream or password.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); return ks;
    }
    private KeyPair pair(boolean create) throws Exception {
        KeyStore ks = store();
        if (!ks.containsAlias(ALIAS)) {
            // With create false, hasKey and recover can probe for the key without generating one.
            if (!create) return null;
            KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setKeySize(2048).build());
            // The store is reloaded after generation so the new alias's certificate and key are
            // read from a fresh instance.
            g.generateKeyPair(); ks = store();
        }
        // The public key is taken from the certificate the keystore stores under the alias, and
        // the private key is fetched with no password.
        return new KeyPair(ks.getCertificate(ALIAS).getPublicKey(), (PrivateKey) ks.getKey(ALIAS, null));
    }
    /**
     * Any keystore failure is reported as no key.
     */
    boolean hasKey() { try { return pair(false) != null; } catch (Exception e) { return false; } }
    void enroll(String installationToken) throws Exception {
        // A null or empty token makes enroll a silent no-op, and no key is generated.
        if (installationToken == null || installationToken.isEmpty()) return;
        KeyPair kp = pair(true);
        String b64 = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // Splits the unwrapped Base64 into 64-character PEM lines. For example, a 294-byte
        // RSA-2048 encoding gives 392 characters, which becomes six full lines and one line of 8.
        for (int i=0;i<b64.length();i+=64) pem.append(b64, i, Math.min(i+64,b64.length())).append('\n');
        pem.append("-----END PUBLIC KEY-----\n");
        Api.call("api-trusted-recovery.php", new JSONObject().put("action","enroll").put("platform","android").put("identifier_type","android_id").put("native_id", androidId()).put("installation_token", installationToken).put("public_key", pem.toString()), null);
    }
    JSONObject recover() throws Exception {
        KeyPair kp = pair(false);
        if (kp == null) throw new IllegalStateException("TRUST_KEY_MISSING: chave privada não existe neste Android; use token válido ou reativação autorizada");
        Log.i("MYPLAYER_RECOVERY", "Keystore: chave de confiança encontrada; solicitando desafio");
        // Each request re-parses base from its text, so adding action to one request never mutates
        // the shared fields.
        JSONObject base = new JSONObject().put("platform","android").put("identifier_type","android_id").put("native_id", androidId());
        JSONObject ch = Api.call("api-trusted-recovery.php", new JSONObject(base.toString()).put("action","challenge"), null);
        Log.i("MYPLAYER_RECOVERY", "Servidor: desafio recebido");
        // The signed message needs the device_id from the challenge, so a missing one aborts
        // before any signing.
        String nonce = ch.getString("challenge"), deviceId = ch.optString("device_id",""); if(deviceId.isEmpty()) throw new IllegalStateException("MISSING_DEVICE_ID");
        Signature sig = Signature.getInstance("SHA256withRSA"); sig.initSign(kp.getPrivate());
        // The server must rebuild exactly "myplayer-trust-v1|deviceId|nonce" as UTF-8 bytes to
        // verify this SHA256withRSA signature.
        sig.update(("myplayer-trust-v1|" + deviceId + "|" + nonce).getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
        Log.i("MYPLAYER_RECOVERY", "Assinatura criada; validando no servidor");
        return Api.call("api-trusted-recovery.php", new JSONObject(base.toString()).put("action","redeem").put("challenge", nonce).put("signature", signature), null);
    }
}
