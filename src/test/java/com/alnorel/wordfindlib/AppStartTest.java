package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alnorel.wordfind.GameApplicationEn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    GameServer server;

    @After
    public void tearDown() {
        TestSupport.tearDown(server);
    }

    @Test
    public void applicationStartsAndLobbyOpensOnItsConnectingView() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplicationEn);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectingServer).getVisibility());
        assertTrue(((GameApplication) activity.getApplication()).getSession() != null);
    }
}
