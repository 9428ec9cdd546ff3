package com.pelnenix.bearing.widget;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.util.resource.ThemedResources;
import com.pelnenix.view.util.CCToolbar;

/**
 * Activity whose layout (specifyContentViewId) holds a CCToolbar with id toolbar, used as the
 * action bar. Its navigation button acts as Back.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    private CCToolbar toolbar;
    private ThemedResources themedResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(specifyContentViewId());
        toolbar = (CCToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set after setSupportActionBar, which installs its own navigation listener.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** The layout set as content view; it must hold a CCToolbar with id toolbar. */
    protected abstract int specifyContentViewId();

    public void showCancelButton() {
        setNavigationButton(android.support.v7.appcompat.R.drawable.abc_ic_clear_material, R.string.cancel);
    }

    public void showUpButton() {
        setNavigationButton(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material, R.string.navigate_up);
    }

    private void setNavigationButton(int iconId, int descriptionId) {
        toolbar.setNavigationIcon(iconId);
        toolbar.setNavigationContentDescription(descriptionId);
    }

    /** Resources that use a themed image on disk when one exists. */
    @Override
    public Resources getResources() {
        if (themedResources == null) {
            themedResources = new ThemedResources(this, super.getResources());
        }
        return themedResources;
    }
}
