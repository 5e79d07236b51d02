/*
 * Keeps one shared list of salted MD5 hex strings and answers whether a given string's salted
 * digest is in it. The static block fills the list held by the shared instance, and isBlocked
 * hashes the salt plus the input and looks the result up.
 */
package app.blocklist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.hash.Hasher;
import app.hash.Md5;
import kotlin.jvm.internal.Intrinsics;

public class Md5Blocklist {

    public static final Md5Blocklist instance = new Md5Blocklist();

    /**
     * Only the shared instance gets entries from the static block; any other instance made with
     * the public constructor starts empty.
     */
    public final List<String> hashes = new ArrayList<>(256);

    public Md5Blocklist() {
        // Only reads the field; the value is not used.
        int seed = Hasher.SEED;
    }

    static {
        List<String> list = Arrays.asList(
                "15758fde5753ff46cbd780582f057dc5",
                "c5385f1454322b2bf60ff9ea87a863fa",
                "2893767dcbca7980a31f87ad7f785fb3",
                "ac5fd82f9e3c330825c609cec",
                "2a85805aeafee834a713627759dc324d",
                "4e58948ac5fd82f9e3c330825c609cec",
                "904457d0ec9762027ffcb42f669a1d53",
                "0de7da6cd35bbfb99ca3ddc470ccb55e",
                "1e015d177062c6f5ccbc81db6a04c9b7",
                "26d3cd86cf1a863343bb5b16920a59a2",
                "3015bad3e9c15185579316d78ec15abf",
                "eeaebc3522097e33e089b509da98e898",
                "61680806d85ffce775d32159ef368edf",
                "ec6702b12797ddcb8c715fb85028eef2",
                "6704a5f0e824369e2952c6417db87d66",
                "6704a5f0e824369e2952c6417db87d66",
                "15a24de203d02ad8e30da74b59d7d422",
                "5ae9573c2ca4033f1e56f860a322a21e",
                "bd576375c6d3e043ad851b4f97628185",
                "a67f4aa372b5e45170790ed96481d439",
                "bf8d0efd614a29a7d6226a702ed487fd",
                "15758fde5753ff46cbd780582f057dc5",
                "0a4fd5d5accf385b8d5f382d7abcfea7");
        instance.hashes.addAll(list);
    }

    public boolean isBlocked(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        // The list holds the MD5 of the salt followed by the string.
        String md5 = Md5.md5("9e5de86468601f66" + str);
        Intrinsics.checkNotNullExpressionValue(md5, "md5(salt + str)");
        // contains compares with String.equals, so only an exact, case-matching copy of a stored
        // digest counts; repeated entries change nothing.
        return hashes.contains(md5);
    }
}
