package com.dalrivia.goldkeyvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dalrivia.goldkeygui.GkvFileSystem;
import com.dalrivia.goldkeygui.VaultHarness;
import com.dalrivia.goldkeygui.gkvItem;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VaultActivityTest extends VaultHarness {
    @Test
    public void browsesTheVaultList() {
        GkvFileSystem gkv = signedIn("ann@example.com", "1234");
        gkv.createVault("gkv://vault.example/Photos");
        VaultActivity activity = Robolectric.setupActivity(VaultActivity.class);
        settle();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Photos", ((gkvItem) list.getAdapter().getItem(0)).name);
        assertTrue(activity.getSupportActionBar().getTitle().toString().length() > 0);
    }
}
