package com.fenbevex.sealoneble;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.ProductModel;
import com.fenbevex.sealoneble.views.FenbeVexToolbar;
import com.fenbevex.sealoneble.views.HtmlPagesAdapter;
import com.fenbevex.sealoneble.views.SectionHeaderDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Help for one product model: its overview image and the model's help pages, each shown in a
 * WebView under the title of its section. The pages are assets in help/&lt;model number&gt;/.
 */
public class HelpActivity extends AppCompatActivity {

    /**
     * Every model has these pages, in this order; SECTION_TITLES holds the section of each page.
     */
    private static final String[] PAGES = {"add_key.html", "register.html", "details.html", "update.html"};
    private static final String[] SECTION_TITLES = {"Getting started", "Getting started", "Using your key", "Using your key"};

    private FenbeVexToolbar toolbar;

    private void setupViews(ProductModel model) {
        toolbar = findViewById(R.id.toolbar);
        // The entrance animation is played in onStart, as in HelpSelectionActivity.
        toolbar.setStartAnimationEnabled(false);
        toolbar.setBackButtonAction(HelpActivity.this::onBackClicked);
        toolbar.setAddButtonVisible(false);
        toolbar.setBackButtonVisible(true);
        toolbar.setSettingsButtonVisible(false);

        ImageView overviewImage = findViewById(R.id.help_overview_image);
        overviewImage.setImageResource(model.getHelpImageRes());

        List<String> pageUrls = new ArrayList<>();
        for (String page : PAGES) {
            pageUrls.add("file:///android_asset/help/" + model.getModelNumber() + "/" + page);
        }

        RecyclerView pagesListView = findViewById(R.id.help_pages_list);
        pagesListView.setLayoutManager(new LinearLayoutManager(this));
        pagesListView.setAdapter(new HtmlPagesAdapter(getLayoutInflater(), pageUrls, R.layout.help_page));

        // 40 dp above every page; the header of a section is drawn above its first page.
        int headerHeight = (int) (40 * getResources().getDisplayMetrics().density);
        pagesListView.addItemDecoration(new SectionHeaderDecoration(headerHeight, true, position -> SECTION_TITLES[position]));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Phones are locked to portrait, as in HelpSelectionActivity.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setupViews((ProductModel) getIntent().getSerializableExtra(AppConstants.EXTRA_DEVICE_TYPE));
    }

    @Override
    protected void onStart() {
        super.onStart();

        toolbar.playEntranceAnimation();
    }
}
