/*
 * Checks at process start that the installed package carries one expected signing certificate, and
 * throws a SecurityException if it does not. Only after that check does it build the shared emoji
 * lookup data. That build runs under the registry's lock. It publishes the catalog and its
 * categories, refills the emoji map from every emoji and variant, sorts all sequences, and
 * compiles them into a single alternation pattern stored in the registry.
 */
package Ixlebex.work;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.EmojiCatalog;
import unnamed.EmojiEntry;
import unnamed.EmojiRegex;
import unnamed.EmojiRegistry;
import unnamed.LockHolder;
import unnamed.SelectorComparator;
import unnamed.SelectorFunction;

public final class MidasApplication extends Application {
    /**
     * Uppercase hex SHA-256 of a signer certificate, 64 characters long, compared as an exact
     * string, so the computed digest must use the same case and zero padding.
     */
    private static final String EXPECTED_SIGNING_SHA256 = "8FB3E83ECDE708490802EC8115B2DCC1F5703209C0B561CF1B708BD3C0F72E2C";

    @Override
    public final void onCreate() {
        super.onCreate();
        boolean matched = false;
        try {
            PackageManager packageManager = getPackageManager();
            Signature[] signatures;
            // API 28 and later expose signers through SigningInfo; older releases only offer the
            // signatures field requested with GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // A null SigningInfo yields an empty signer array, so the loop finds no match and
                // startup fails.
                signatures = packageInfo.signingInfo == null
                        ? new Signature[0]
                        : packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // One matching signer is enough; the loop stops at the first match.
            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(signature.toByteArray());
                StringBuilder value = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                    // Masking maps a signed byte into 0..255, and %02X pads it to two uppercase
                    // digits: byte -1 becomes 255, printed FF, and byte 10 is printed 0A.
                    value.append(String.format("%02X", b & 0xff));
                }
                if (EXPECTED_SIGNING_SHA256.equals(value.toString())) {
                    matched = true;
                    break;
                }
            }
        } catch (Exception ignored) {
            // Any failure while reading or hashing the signatures counts as a mismatch.
        }
        // Throwing from onCreate stops the app before any emoji data is set up.
        if (!matched) {
            throw new SecurityException("App signing certificate mismatch");
        }
        EmojiCatalog emojiProvider = new EmojiCatalog();
        LinkedHashMap emojiMap = EmojiRegistry.emojiMap;
        LockHolder lockHolder = EmojiRegistry.lockHolder;
        try {
            lockHolder.lock.lock();
            // The registry fields and map are rewritten while the lock is held, so code taking the
            // same lock never sees a half-filled map.
            EmojiRegistry.categories = emojiProvider.getCategories();
            EmojiRegistry.provider = emojiProvider;
            emojiMap.clear();
            ArrayList<String> unicodes = new ArrayList<>(3000);
            // Only the first eight categories are read, so the catalog must return at least eight
            // or indexing throws ArrayIndexOutOfBoundsException.
            for (int categoryIndex = 0; categoryIndex < 8; categoryIndex++) {
                List emojis = emojiProvider.getCategories()[categoryIndex].getEmojis();
                int emojiCount = emojis.size();
                for (int emojiIndex = 0; emojiIndex < emojiCount; emojiIndex++) {
                    EmojiEntry emoji = (EmojiEntry) emojis.get(emojiIndex);
                    String unicode = emoji.unicode;
                    List variants = emoji.variants;
                    // Base emojis and their variants share one map keyed by sequence. A repeated
                    // sequence keeps the entry put last, yet it is added to the list again.
                    emojiMap.put(unicode, emoji);
                    unicodes.add(unicode);
                    int variantCount = variants.size();
                    for (int variantIndex = 0; variantIndex < variantCount; variantIndex++) {
                        EmojiEntry variant = (EmojiEntry) variants.get(variantIndex);
                        String variantUnicode = variant.unicode;
                        emojiMap.put(variantUnicode, variant);
                        unicodes.add(variantUnicode);
                    }
                }
            }
            // This must run before the pattern is built, because an empty list would leave no
            // trailing separator for deleteCharAt to remove.
            if (unicodes.isEmpty()) {
                throw new IllegalArgumentException("Your EmojiProvider must at least have one category with at least one emoji.");
            }
            SelectorComparator comparator = new SelectorComparator(new SelectorFunction(3));
            // Java regex alternation tries alternatives from left to right, so the comparator's
            // order decides which sequence wins when one is a prefix of another.
            if (unicodes.size() > 1) {
                Collections.sort(unicodes, comparator);
            }
            // Alternation of all quoted emoji sequences, used to find emojis in text.
            StringBuilder pattern = new StringBuilder(12000);
            for (String unicode : unicodes) {
                pattern.append(Pattern.quote(unicode));
                pattern.append('|');
            }
            // Drops the final '|' so the pattern does not end in an empty alternative that matches
            // at every position.
            pattern.deleteCharAt(pattern.length() - 1);
            EmojiRegistry.emojiPattern = new EmojiRegex(pattern.toString());
        } finally {
            lockHolder.lock.unlock();
        }
    }
}
