/*
 * Checks two things: a tuple built from five byte arrays survives its own JSON string with every
 * field read back as lowercase hex, and input that is not JSON gives null.
 */
package com.ix.r2.ruby.keyclient;

import android.app.Application;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The account key tuple a key card login stores and reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountKeySecretTupleTest {

    @Test
    public void tupleSurvivesItsJsonAndGarbageGivesNull() {
        AccountKeySecretTuple tuple = new AccountKeySecretTuple(new byte[]{4, 1}, new byte[]{4, 2},
                new byte[]{(byte) 0xAB}, new byte[]{0x10}, new byte[]{4, 3});
        AccountKeySecretTuple back = AccountKeySecretTuple.getAccountKeySecretTuple(tuple.getAccountTupleJsonString());
        // Each byte becomes two lowercase hex digits, so {4, 1} reads "0401" and 0xAB reads "ab".
        assertEquals("0401", back.mR2UserKeyPublicKey);
        assertEquals("0402", back.mEphemeralPublicKey);
        assertEquals("ab", back.mEncryptedAccountKey);
        assertEquals("10", back.mVector);
        assertEquals("0403", back.mAccountKeyPublicKey);
        // The one field not given to the constructor is still null after the round trip.
        assertNull(back.mR2SEKeyPublickKey);

        // Text that cannot be parsed gives null rather than an exception.
        assertNull(AccountKeySecretTuple.getAccountKeySecretTuple("not json"));
    }
}
