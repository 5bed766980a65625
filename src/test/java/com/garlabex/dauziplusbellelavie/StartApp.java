/*
 * Runs one player screen under Robolectric as a single test. The screen class comes from the
 * screen system property and is built through setup, and the test waits until its RecyclerView
 * adapter has rows. It prints the title, every row and the music controls as text from texts, then
 * draws the decor view into target/<screen>.png.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs one screen (-Dscreen=Audio624538 or Audio624539) under Robolectric, its host here,
 * prints its title, rows and controls, and writes target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // With no -Dscreen given, Audio624538 runs, and only Audio624539 also gets
        // Phone.startMediaServer.
        String screen = System.getProperty("screen", "Audio624538");
        Phone.install();
        if (screen.equals("Audio624539"))
            Phone.startMediaServer();
        // An unknown name fails with ClassNotFoundException, and a class that is not an Activity
        // fails in asSubclass with ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(type).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        Phone.settle(30000, new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        View root = activity.getWindow().getDecorView();
        System.out.println("title: " + activity.getTitle());
        RecyclerView.Adapter adapter = list.getAdapter();
        // The result of settle is ignored, so the adapter may still be null or empty here, and the
        // guard then prints no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
        {
            // Each row gets a fresh holder bound by the adapter, so rows that were never laid out
            // on screen are printed too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("row " + i + ": " + texts(holder.itemView).trim());
        }
        System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls)).trim());
        // createBitmap rejects a zero width or height, so this relies on setup having laid out the
        // decor view at the configured 360x640 dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture: " + file);
    }

    /** The visible words of a view tree: texts, and the labels of buttons that show a picture. */
    private static String texts(View view)
    {
        // An invisible or gone view drops its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return "";
        // Buttons are TextViews, so their text is taken here and no children are searched. For
        // example, a TextView "A" next to an ImageButton described "Play" gives "[A] <Play> ", and
        // an ImageView with no description gives nothing.
        if (view instanceof TextView)
            return "[" + ((TextView)view).getText() + "] ";
        if (view instanceof ImageView && view.getContentDescription() != null)
            return "<" + view.getContentDescription() + "> ";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                s.append(texts(((ViewGroup)view).getChildAt(i)));
        return s.toString();
    }
}
