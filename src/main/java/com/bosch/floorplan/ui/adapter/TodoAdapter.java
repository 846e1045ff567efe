package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.NoteTodoModel;

import java.util.Collection;
import java.util.List;

/**
 * Adapter class to display TODO items.
 */
public class TodoAdapter extends ArrayAdapter<NoteTodoModel> {

    private final int resourceId;
    private boolean isReadOnly;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Null until set is called; every accessor checks for it.
     */
    private List<NoteTodoModel> todos;

    /**
     * Creates a new instance.
     *
     * @param context    The context to use to get the resources.
     * @param resourceId The resource ID to inflate when creating views.
     */
    public TodoAdapter(Context context, int resourceId) {
        // Also kept in a field because getView inflates the layout itself.
        super(context, resourceId);
        this.resourceId = resourceId;
    }

    public void set(List<NoteTodoModel> todos) {
        // The reference is stored, not copied.
        this.todos = todos;
        notifyDataSetChanged();
    }

    /**
     * Indicates whether the adapter is in a read-only mode.
     *
     * @return True if read-only, False otherwise.
     */
    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * Sets the read only mode.
     *
     * @param readOnly True to use read-only mode, False otherwise.
     */
    public void setReadOnly(boolean readOnly) {
        if (readOnly != isReadOnly) {
            isReadOnly = readOnly;
            notifyDataSetChanged();
        }
    }

    @Override
    public void add(NoteTodoModel object) {
        // Like addAll and clear, this does not call notifyDataSetChanged, so callers must do so to
        // see the change.
        if (todos != null) {
            todos.add(object);
        }
    }

    @Override
    public void addAll(Collection<? extends NoteTodoModel> collection) {
        if (collection != null && collection.size() > 0 && todos != null) {
            todos.addAll(collection);
        }
    }

    @Override
    public void clear() {
        if (todos != null) {
            todos.clear();
        }
    }

    @Override
    public int getCount() {
        return (todos != null ? todos.size() : 0);
    }

    @Override
    public boolean isEmpty() {
        return (todos != null ? todos.isEmpty() : true);
    }

    @Override
    public NoteTodoModel getItem(int position) {
        // With no list a null item is returned; getView is not reached then, since the count is
        // zero.
        return (todos != null ? todos.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), resourceId, null);
            holder = new ViewHolder(this);
            holder.todo = (TextView) convertView.findViewById(R.id.todo_text);
            holder.todo.setOnClickListener(holder);
            // The check mark is shown only when the text view is itself Checkable; otherwise the
            // done state shows only as strike-through.
            if (holder.todo instanceof Checkable) {
                holder.checkbox = (Checkable) holder.todo;
            }
            holder.delete = convertView.findViewById(R.id.todo_delete);
            // The delete button is optional, so layouts without it work too.
            if (holder.delete != null) {
                holder.delete.setOnClickListener(holder);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        NoteTodoModel todo = getItem(position);
        if (holder.checkbox != null) {
            holder.checkbox.setChecked(todo.isDone());
        }
        holder.todo.setText(todo.getText());
        // done items are shown struck through
        if (todo.isDone()) {
            holder.todo.setPaintFlags(holder.todo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Clearing the flag is needed because a recycled row may still carry it from a done
            // item.
            holder.todo.setPaintFlags(holder.todo.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (holder.delete != null) {
            // INVISIBLE keeps the row layout the same in both modes.
            holder.delete.setVisibility(isReadOnly ? View.INVISIBLE : View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Sets the listener called when a TODO is clicked.
     *
     * @param listener The listener.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private static class ViewHolder implements View.OnClickListener {
        private final TodoAdapter adapter;
        public TextView todo;
        public Checkable checkbox;
        public View delete;
        public int position;

        public ViewHolder(TodoAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                // The listener gets null as the adapter view; the view id says whether the text or
                // the delete button was tapped, and the position says which item.
                adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
            }
        }
    }

}
