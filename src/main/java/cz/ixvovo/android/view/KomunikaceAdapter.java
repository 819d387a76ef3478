/*
 * Fills each row of a list of roads from a database cursor. Each row is first turned into a
 * Komunikace through KomunikaceMeta. Its name, a section count with the right plural word, and a
 * traffic-state icon and coloured label are then written into the views of the item_traffic_useky
 * layout. The object is attached to the row view so a detail page can read it.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import cz.ixvovo.android.R;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.provider.KomunikaceMeta;

public class KomunikaceAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    /**
     * Starts with no cursor and auto-requery off, so rows appear only once a cursor is handed to
     * the adapter later, for example through swapCursor or changeCursor.
     */
    public KomunikaceAdapter(Context context) {
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        Log.e("FragTrafficUseky", "bindView");

        Komunikace komunikace = KomunikaceMeta.make(cursor);

        // Name usek
        TextView textView = (TextView) view.findViewById(R.id.usekItemName);
        textView.setText(komunikace.name);

        // Count usek
        textView = (TextView) view.findViewById(R.id.usekItemCount);
        // The count picks one of three plural string resources: 1 uses usek, 2 to 4 use useky, and
        // 0 shows only the noUsek text. Anything else, such as 5, 12 or a negative count, uses
        // useku.
        if (komunikace.pocetUseku==1)
            textView.setText(TextFormatter.formatTrafficUsekText(String.valueOf(komunikace.pocetUseku), mContext.getString(R.string.usek)));
        else if (komunikace.pocetUseku>=2 && komunikace.pocetUseku<5)
            textView.setText(TextFormatter.formatTrafficUsekText(String.valueOf(komunikace.pocetUseku), mContext.getString(R.string.useky)));
        else if(komunikace.pocetUseku==0)
            textView.setText(mContext.getString(R.string.noUsek));
        else
            textView.setText(TextFormatter.formatTrafficUsekText(String.valueOf(komunikace.pocetUseku), mContext.getString(R.string.useku)));

        // State image
        ImageView imageView = (ImageView) view.findViewById(R.id.usekItemState);
        // The icon, the label text and the label colour all derive from the same propustnost
        // value, so they stay consistent.
        imageView.setImageResource(Utils.getTrafficStatusIcon(komunikace.propustnost));

        // State text
        textView = (TextView) view.findViewById(R.id.usekItemStateText);
        textView.setText(Utils.getTrafficStatusText(komunikace.propustnost));
        textView.setTextColor(MapUtils.getColorFromStatus(komunikace.propustnost));

        // Dodatecna data pro detailni stranku
        view.setTag(komunikace);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching to parent; the list attaches it itself.
        return mInflater.inflate(R.layout.item_traffic_useky, parent, false);
    }
}
