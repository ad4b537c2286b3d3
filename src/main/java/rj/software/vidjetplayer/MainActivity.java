/*
 * Hosts MainFragement as the main screen and passes back presses and action-bar titles through for
 * it. onDestroy closes both database helpers.
 */
package rj.software.vidjetplayer;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        try {
            // A failed fragment commit is only logged, which leaves the container empty. A
            // recreated activity keeps the fragment that the framework restored.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().replace(R.id.fragement_container, new MainFragement()).commit();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is set once for each attached MainFragement. requireNonNull throws when there is
     * no support action bar.
     */
    public void setActionBarTitle(String title) {
        List<Fragment> fList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fList) {
            if (fragment instanceof MainFragement) {
                Objects.requireNonNull(getSupportActionBar()).setTitle(title);
            }
        }
    }

    public void setRoundedView(View view, float radius, int bgColor) {
        // The drawable gives the view a solid fill with rounded corners and replaces its previous
        // background.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(radius);
        shape.setColor(bgColor);
        view.setBackground(shape);
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fList) {
            if (fragment instanceof MainFragement) {
                MainFragement mf = (MainFragement) fragment;
                mf.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lwtDatabase helper1 = new lwtDatabase(getApplicationContext());
        helper1.close();
        // The NewDatabase constructor opens a writable connection, so this opens one and then
        // closes it.
        NewDatabase helper2 = new NewDatabase(getApplicationContext());
        helper2.close();
    }
}
