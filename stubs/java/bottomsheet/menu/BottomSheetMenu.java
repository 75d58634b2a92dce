// Stand-in for the bottom-sheet menu library (bottomsheet.menu): a vertical list of the menu's items, less the
// hidden ones, that calls the listener with the tapped item.
package bottomsheet.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class BottomSheetMenu extends LinearLayout {
    public enum MenuStyle {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public BottomSheetMenu(Context context, MenuStyle style, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addRow(title).setEnabled(false);
        }
    }

    public void inflate(int menuRes, List<Integer> hiddenItemIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!hiddenItemIds.contains(item.getItemId())) {
                addRow(item.getTitle()).setOnClickListener(v -> listener.onMenuItemClick(item));
            }
        }
    }

    private TextView addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        addView(row);
        return row;
    }
}
