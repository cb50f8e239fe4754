/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5 padding, using a 256-bit key derived from a
 * caller's passphrase by PBKDF2-HMAC-SHA256 with the fixed salt in `three` and an IV of sixteen
 * zero bytes. Because the salt and IV never change, the same passphrase and cleartext give the
 * same Base64 output every time. The passphrase held in `two` is built once at class load by
 * encrypting one starting string eight times in a row: first with the four keys in
 * buildPassphrase, then with the four in mixLayers. getPassphrase hands that stored result out.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    /**
     * `three` is a compile-time constant, so it is already set when this initializer runs
     * buildPassphrase and encrypt reads it as the salt, even though it is declared below.
     */
    private final static String two = buildPassphrase();
    private final static String three = "kKN!{g;fj#lJ[A{EL'7I6gItO1E/\"iL4?70{{!!'=9)ub5h_Wsis%~PX:Jp)c]A";

    private static String buildPassphrase() {
        String[] level = {
                "~s?^GAzE@>Fll>p*LIvJRooR\"&]XK}",
                "bR2Dzv+m]28O!'OHY%?OBfcBRwOK:0",
                "{\"UQ-_D~Zo6[zgHB_A0U&?&O,X&hO?",
                "re3%\"%~iu-TZ/`fgS?]WM2|@^{hK[e"
        };
        // first layer
        String value = "z+RrNEV4_hgaAG'(JuHafdsg]R>qyWGU+wla`$vwLhx_t)qf%Dx*~2M$WwFs'd%";
        // Each pass encrypts the Base64 text from the previous pass, so the order of the keys
        // matters, and each pass runs a full 65536-iteration key derivation.
        for (String pass : level) {
            value = encrypt(value, pass);
        }
        // transform
        return mixLayers(value);
    }

    private static String mixLayers(String value) {
        String[] layers = {
                "VD*=f~z-wJ1R;!%ogc^X|-{/]}LR/}4iqQ/x+g!u1.e9mPVc:G]MI_WghSY|wh%",
                "#t/[6&&F0S,oTCd[ti#j?w7f.:yK?2bR%MBT;}OlANZ.li1d2NMTYP)ROfWI9KR",
                "'&=K=MA$Lr^-[B9w:;v%0C+P&$yGb;K?0#v/B]cpwS4B4}dWRcrv@xmAnl|CT[j",
                "re8tXL7`!#~#qO;2reT'xW!>+/`3p1xv}bzCd4<n*d].|>g|S9c%)xi8&PfJ\"px"
        };
        for (String layer : layers) {
            value = encrypt(value, layer);
        }
        return value;
    }

    static String encrypt(String cleartext, String passphrase) {
        try {
            byte[] iv = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // The 256-bit key length selects AES-256, and the salt comes from the platform-default
            // encoding of `three`.
            KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), three.getBytes(), 65536, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivspec);
            return Base64.getEncoder().encodeToString(cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8)));

        } catch (Exception e) {
            System.out.println("Error while encrypting");
        }
        return null;
    }

    static String decrypt(String ciphertext, String passphrase) {
        try {
            byte[] iv = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), three.getBytes(), 65536, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
            // Reverses encrypt: Base64-decodes first, then decrypts with a key derived the same
            // way.
            return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)));
        } catch (Exception e) {
            System.out.println("Error while decrypting");
        }
        return null;
    }

    /**
     * Returns the value computed once at class load; no derivation runs here.
     */
    static String getPassphrase() {
        return two;
    }
}
