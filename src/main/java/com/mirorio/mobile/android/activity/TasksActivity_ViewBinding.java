/*
 * Connects TasksActivity.taskListView to the R.id.taskList view and routes its item clicks to
 * listViewItemClicked, using the window's decor view as the root when no other root is given.
 * unbind clears the field and the listener, and throws IllegalStateException if it is called a
 * second time.
 */
package com.mirorio.mobile.android.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirorio.mobile.android.R;

public class TasksActivity_ViewBinding implements Unbinder {
  private TasksActivity target;

  private View taskList;

  public TasksActivity_ViewBinding(TasksActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TasksActivity_ViewBinding(final TasksActivity target, View source) {
    this.target = target;

    View view;
    // Fails with a message naming both the field and the method if the layout has no taskList
    // view.
    view = Utils.findRequiredView(source, R.id.taskList, "field 'taskListView' and method 'listViewItemClicked'");
    target.taskListView = Utils.castView(view, R.id.taskList, "field 'taskListView'", ListView.class);
    // The view is kept so unbind can remove the item click listener.
    taskList = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // position is the clicked row's position in the adapter. The row ID is ignored.
        target.listViewItemClicked(position);
      }
    });
  }

  @Override
  public void unbind() {
    TasksActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.taskListView = null;

    ((AdapterView<?>) taskList).setOnItemClickListener(null);
    taskList = null;
  }
}
