package com.mirorio.mobile.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mirorio.mobile.android.api.model.Workspace;

import java.util.ArrayList;

/**
 * Adapter for the right drawer, which lists the user's workspaces by name and marks the selected
 * one. The constructor also wires the header's right menu button and the row clicks. A position
 * here is the workspace's index in Workspaces.
 */
class RightSideMenu extends BaseAdapter {

    private ArrayList<String> workspaceNames;
    private MainActivity parentContext;

    /**
     * The activity's layout must already hold drawer_layout, right_drawer and the main_header with
     * its rightMenuButton.
     */
    RightSideMenu(MainActivity activity, ArrayList<String> workspaceNames) {
        parentContext = activity;
        this.workspaceNames = workspaceNames;
        final DrawerLayout mainLayout = parentContext.findViewById(R.id.drawer_layout);
        ListView drawerList = parentContext.findViewById(R.id.right_drawer);
        View rightMenuButton = parentContext.findViewById(R.id.main_header).findViewById(R.id.rightMenuButton);

        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentContext.hideKeyboard();
                mainLayout.openDrawer(Gravity.END);
            }
        });

        // Selecting a workspace, even the current one, opens its first module.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                mainLayout.closeDrawer(Gravity.END);
                Workspaces.setSelectedWorkspace(parentContext, pos);
            }
        });
    }

    @Override
    public int getCount() {
        return workspaceNames.size();
    }

    @Override
    public Object getItem(int i) {
        return workspaceNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Rows reuse the left menu's row layout without its icon. That layout has white text, made for
     * the dark left drawer, while the right drawer is white: other rows get dark text, and the
     * selected workspace's row white bold text on the workspace's primary theme color. Every
     * property is set on each call, since rows are recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = parentContext.getLayoutInflater().inflate(R.layout.row_left, parent, false);
        }
        LinearLayout rowBack = rowView.findViewById(R.id.layoutLeft);
        ImageView img = rowView.findViewById(R.id.imgLeft);
        TextView txt = rowView.findViewById(R.id.txtLeft);

        img.setVisibility(View.GONE);
        txt.setText(workspaceNames.get(position));

        if (position == Workspaces.getSelectedWorkspaceIndex()) {
            // Same default as the left menu when the workspace has no theme color.
            int themePrimary = Color.parseColor("#00783E");
            Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
            if (selectedWorkspace != null && selectedWorkspace.getColorThemePrimary() != null) {
                themePrimary = Color.parseColor(selectedWorkspace.getColorThemePrimary());
            }
            rowBack.setBackgroundColor(themePrimary);
            txt.setTextColor(Color.WHITE);
            txt.setTypeface(null, Typeface.BOLD);
        } else {
            rowBack.setBackgroundColor(Color.TRANSPARENT);
            txt.setTextColor(Color.DKGRAY);
            txt.setTypeface(null, Typeface.NORMAL);
        }

        return rowView;
    }
}
