/*
 * Starts the app's launcher screens under Robolectric and prints what they show. launch resolves
 * the package's MAIN/LAUNCHER activities and sets each one up with a Host running its services. It
 * then binds every adapter row into a fresh holder and prints the row's texts through text.
 */
package com.mivorio.dev711371.app906305;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does what the Android launcher does, with Robolectric as the Android host. It reads
 * the manifest's MAIN/LAUNCHER activities, starts each, and prints its title and the rows it
 * lists. Run it with "mvn -q test -Dtest=Launcher"; its name keeps "mvn test" from running it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> screenClass =
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass,
                    new Intent(main).setClass(app, screenClass)).setup().get();
            host.run();
            System.out.println();
            System.out.println("== " + screen.getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int position = 0; position < adapter.getItemCount(); position++) {
                // Rows are created and bound directly, so every row is printed, including those a
                // laid-out list would not show.
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
                adapter.bindViewHolder(row, position);
                // Rows are numbered from 1.
                System.out.println("  " + (position + 1) + ". " + text(row.itemView));
            }
        }
    }

    /**
     * The texts a row shows, joined.
     */
    private static String text(View view) {
        // Works depth-first. A TextView gives its text, a group joins its children's non-empty
        // texts with " - ", and any other view gives "". For example, a row with TextViews "A" and
        // "B" gives "A - B".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            if (child.isEmpty()) continue;
            if (text.length() > 0) text.append(" - ");
            text.append(child);
        }
        return text.toString();
    }
}
