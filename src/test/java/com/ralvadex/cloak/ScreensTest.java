/*
 * Checks that every activity the app declares in its manifest opens and shows a layout under
 * Robolectric. A member of a two-person company group is signed in and visits each main tab, and a
 * small PNG file is written, so that data-dependent screens have something to show. Each screen
 * then gets the extras it needs from a map keyed by class name, or an empty intent. Every failure
 * is gathered into one list, so a single run reports all broken screens at once.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.ralvadex.cloak.chat.ChatMainFragment;
import com.ralvadex.cloak.chat.widget.ChatActivity;
import com.ralvadex.cloak.ui.CloakShareActivity;
import com.ralvadex.cloak.ui.GroupInfoActivity;
import com.ralvadex.cloak.ui.ViewerActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.ui.widget.LocalLoginActivity;
import com.ralvadex.util.Constants;
import com.ralvadex.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Every screen opens with its layouts and resources found.
 */
public class ScreensTest extends AppTestBase {

    /**
     * Set by chatTab to the id the server gave the group; the test reads it back to find the
     * group's database row and to fill the group screen's extras.
     */
    private String groupId;

    /** Signs in a member of a company group "Team" of two and opens the chat tab. */
    private MainActivity chatTab(String user) {
        // A second member, so the group has two people and shows up in the chat list.
        String other = "other-" + user;
        server.addUser(user, "Passw0rd1", "default", "member");
        server.addUser(other, "Passw0rd1", "default", "member");
        // LinkedHashMap keeps insertion order, so the members reach the server with the signed-in
        // user first, as admin.
        Map<String, String> members = new LinkedHashMap<>();
        members.put(user, "admin");
        members.put(other, "member");
        groupId = server.addAccountGroup("default", "Team", members);
        MainActivity main = signIn(user, "Passw0rd1").get();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(MainFragmentPagerAdapter.CHAT_MAIN).select();
        // chatList returns null until ChatMainFragment has a view, so the condition checks for
        // null before it reads the count; the one expected row is this group.
        waitFor("the group in the chat list", () -> chatList(main) != null && chatList(main).getCount() == 1);
        return main;
    }

    /**
     * Searches the activity's fragments for a ChatMainFragment whose view exists; null when none
     * does yet.
     */
    private static ListView chatList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatMainFragment && f.getView() != null) {
                return ((ChatMainFragment) f).getListView();
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityOpensWithWhatItIsStartedWith() throws Exception {
        MainActivity main = chatTab("screens@example.com");
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // Each tab is selected in turn.
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            // Running the main looper's queued work after each selection lets that tab's fragment
            // build before the next tab is chosen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Group group = Groups.find(app, groupId);
        File png = new File(FileUtil.getDocDir(app, "Cloak"), "photo.png");
        // Writes a real 4 by 3 RGB PNG, so the share and viewer screens get a file that ImageIO
        // can produce and read.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Keys must be fully qualified class names, because they are matched against
        // ActivityInfo.name from the manifest.
        Map<String, Intent> starts = new HashMap<>();
        starts.put(ChatActivity.class.getName(), new Intent().putExtra("ex_personal_group_db_id", group.id.get()));
        starts.put(GroupInfoActivity.class.getName(), new Intent().putExtra("ex_group_id", groupId)
                .putExtra("ex_group_type", group.groupType.get().toString()).putExtra("ex_group_name", "Team"));
        starts.put(CloakShareActivity.class.getName(), new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        starts.put(ViewerActivity.class.getName(), new Intent().putExtra(CloakConstants.EX_PATH, png.getPath()));
        starts.put(LocalLoginActivity.class.getName(), new Intent().putExtra(Constants.EX_CURRENT_USER, "screens@example.com"));

        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith("com.ralvadex.")) {
                continue; // a library's own screen, started by the library with what it needs
            }
            // Copying through the Intent constructor leaves the map's intent unchanged;
            // setClassName then aims the copy at the screen under test.
            Intent intent = new Intent(starts.getOrDefault(info.name, new Intent())).setClassName(app, info.name);
            try {
                // setup() drives the activity through create, start, resume and visible, so layout
                // inflation and resource lookups happen here.
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // A screen that finishes itself during setup passes even without a view. Any other
                // screen must have at least one child under android.R.id.content.
                if (((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() == 0 && !screen.isFinishing()) {
                    failed.add(info.name + ": no layout");
                }
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        // The assertion message lists each failed screen with its reason, one per line.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
