/*
 * Hosts the main screen: a card list fragment fills the content area and a left menu fragment sits
 * behind it, revealed by a sliding menu. The action bar shows a list-navigation spinner of card
 * types whose selections go to the card list fragment. Its home button toggles the menu, and two
 * menu actions open scan screens.
 */
package wsd.card;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import wsd.funny.card.R;

public class ActivityMain extends SlidingFragmentActivity {
    FragmentMainCardList mFragCardList;
    FragmentMenuLeft mFragMenu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        setBehindContentView(R.layout.menu_frame);
        setContentView(R.layout.content_frame);

        mFragCardList = new FragmentMainCardList();
        // The card list must exist before initActionBar runs, because that method registers it as
        // the spinner's navigation listener.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mFragCardList).commit();

        mFragMenu = new FragmentMenuLeft();
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mFragMenu).commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // A fade of 0.35 partly dims the menu while it slides; full-screen touch mode lets a swipe
        // anywhere on the content open it.
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        initActionBar();
    }


    private void initActionBar() {
        ActionBar ab = getActionBar();

        // A press on home arrives as android.R.id.home, which onOptionsItemSelected turns into a
        // menu toggle.
        ab.setDisplayHomeAsUpEnabled(true);
        // The title is hidden because the card-type spinner takes its place.
        ab.setDisplayShowTitleEnabled(false);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setListNavigationCallbacks(new CardTypeSpinnerAdapter(), mFragCardList);

        // Moves the action bar together with the content when the menu slides.
        setSlidingActionBarEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; only unknown ids fall through to the superclass.
        boolean res = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                break;

            case R.id.action_settings:
                // The settings item opens the scan screen.
                Intent i = new Intent(this, ActivityScan.class);
                startActivity(i);
                break;

            // The camera scan action opens the scanner on the app's own camera pipeline.
            case R.id.action_scan2:
                startActivity(new Intent(this, ActivityScan2.class));
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Supplies card type names from the card_type_spinner array. The closed spinner uses
     * ArrayAdapter's own view built from item_main_card_type; only the drop-down rows are
     * customised.
     */
    class CardTypeSpinnerAdapter extends ArrayAdapter<String> {

        public CardTypeSpinnerAdapter() {
            super(ActivityMain.this, R.layout.item_main_card_type,
                    ActivityMain.this.getResources().getStringArray(R.array.card_type_spinner));
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View res = convertView;

            // Inflates only when no recycled row is offered; a reused row just gets its label
            // replaced.
            if (res == null) {
                res = getLayoutInflater().inflate(R.layout.item_main_card_dropdown, null);
            }

            String mess = getItem(position);
            TextView label = (TextView) res.findViewById(R.id.tv_name);
            label.setText(mess);

            return res;
        }
    }
}
