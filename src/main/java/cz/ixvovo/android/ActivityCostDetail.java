/*
 * Shows one expense record as a fixed list of rows and lets the user edit it before sending it to
 * the server. The record comes ready-made from the launching intent or, failing that, from a
 * cursor loader keyed by the expense id; until one arrives the list is empty. Row clicks open an
 * edit screen, a list picker or a date picker, or flip a flag. Results come back through
 * onActivityResult into handleEdit or handleEditList, which change the shared record, recompute
 * amounts where needed and refresh the adapter. The header's right button submits the record, and
 * onResponse or onVolleyError closes the progress dialog and reports the outcome.
 */
package cz.ixvovo.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallZapisVydajResult;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.VydajeMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.ToggleSwitcher;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ActivityCostDetail extends ActivityRoot implements AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener,
        LoaderManager.LoaderCallbacks<Cursor>, FragHeader.EditListener {
    private static final String TAG = "ActivityCostDetail";

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The expense being edited, and the one object that every handler and the adapter read and
     * change. It is null until it comes from the intent or the loader, and while it is null the
     * adapter shows no rows.
     */
    private Vydaj vydaj;
    private VydajDetailAdapter adapter;
    private FragHeader header;
    private ListView list;

    /**
     * Vehicle kind and id from the intent, passed on unchanged when the expense is submitted; they
     * stay 0 when the extras are missing.
     */
    private int vozidloDruh;
    private int vozidloId;

    private boolean isEdited;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cost_detail);

        // The header fragment is looked up right after setContentView. Registering this activity
        // as its edit listener routes its buttons to onHeaderLeftBtnClick and
        // onHeaderRightBtnClick.
        header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
        header.setEditListener(this);
        header.setupForEditCost();

        adapter = new VydajDetailAdapter(this);

        list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);


        // An expense passed in the intent means the loader never runs, because onResume starts it
        // only while vydaj is null. As with a loaded expense, initSeznams is called on it with the
        // content resolver.
        if (getIntent().hasExtra("vychoziVydaj")) {
            vydaj = getIntent().getParcelableExtra("vychoziVydaj");
            vydaj.initSeznams(getContentResolver());
        }

        if (getIntent().hasExtra("vozidloId")) {
            vozidloId = getIntent().getIntExtra("vozidloId", 0);
        }

        if (getIntent().hasExtra("druhVozidla")) {
            vozidloDruh = getIntent().getIntExtra("druhVozidla", 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.DetailVydaje.toString(), null);
        Log.d("FAScreen", "DetailVydaje");

        // Destroying loader 0 before initLoader forces onCreateLoader to run again instead of
        // reusing an existing loader. Once vydaj exists, later resumes skip this, so edits in
        // progress are not reloaded.
        if (vydaj == null) {
            getSupportLoaderManager().destroyLoader(0);
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The id arrives as a long extra and is narrowed to int; with no extra the loader queries
        // id 0.
        return VydajeMeta.getDetailLoader(this, (int) getIntent().getLongExtra("vydajId", 0));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is used, and only when no expense exists yet, so a later delivery of
        // the cursor cannot overwrite edits in progress. An empty cursor leaves vydaj null and the
        // list empty.
        if (cursor.moveToFirst()) {
            if (vydaj == null) {
                vydaj = VydajeMeta.makeDetailVydaj(cursor);
                vydaj.initSeznams(getContentResolver());
            }
        }
        // This runs even when nothing was built, so the adapter re-reads getCount, which goes from
        // 0 to 15 or 19 once vydaj exists.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Recomputes VAT and total from the base and the VAT rate, then rounds all three to two
     * decimals away from zero. The total is summed from unrounded values and rounded on its own.
     * Example: base 10.05 at 25 gives VAT 2.5125 → 2.52 and total 12.5625 → 12.57. Used after the
     * rate or the base is edited.
     */
    private void roundCost() {
        vydaj.CastkaDPH = vydaj.CastkaZaklad * vydaj.SazbaDPH / 100;
        vydaj.CastkaCelkem = vydaj.CastkaZaklad + vydaj.CastkaDPH;
        vydaj.CastkaDPH = round(vydaj.CastkaDPH, BigDecimal.ROUND_UP);
        vydaj.CastkaCelkem = round(vydaj.CastkaCelkem, BigDecimal.ROUND_UP);
        vydaj.CastkaZaklad = round(vydaj.CastkaZaklad, BigDecimal.ROUND_UP);
    }

    /**
     * The reverse of roundCost: it splits an entered gross total into base and VAT at the current
     * rate, then rounds all three up to two decimals. Example: total 125 at rate 25 gives base 125
     * / 1.25 = 100 and VAT 25.
     */
    private void roundCostWithDPH() {
        vydaj.CastkaZaklad = vydaj.CastkaCelkem / ((vydaj.SazbaDPH / 100) + 1);
        vydaj.CastkaDPH = vydaj.CastkaCelkem - vydaj.CastkaZaklad;
        vydaj.CastkaDPH = round(vydaj.CastkaDPH, BigDecimal.ROUND_UP);
        vydaj.CastkaCelkem = round((vydaj.CastkaCelkem), BigDecimal.ROUND_UP);
        vydaj.CastkaZaklad = round(vydaj.CastkaZaklad, BigDecimal.ROUND_UP);
    }

    /**
     * Rounds to two decimals with the given BigDecimal rounding mode, from the double's shortest
     * decimal text (1.01 stays 1.01).
     */
    private double round(double value, int roundType) {
        BigDecimal decimal = BigDecimal.valueOf(value);
        // ROUND_UP pushes any nonzero tail away from zero, so 2.501 becomes 2.51, whereas
        // ROUND_HALF_UP in countCost gives 2.50.
        decimal = decimal.setScale(2, roundType);
        return decimal.doubleValue();
    }

    /**
     * Derives the amounts for a fuel purchase as price per litre times litres, then splits that
     * total into base and VAT by dividing by (rate + 100) / 100, rounding half-up to two decimals.
     * Example: 40 per litre × 25 litres = 1000 at rate 25 gives base 800 and VAT 200. It runs only
     * from the recount row, which exists only while the fuel flag is on.
     */
    private void countCost() {
        vydaj.CastkaCelkem = vydaj.CenaLitr * vydaj.PocetLitru;
        vydaj.CastkaZaklad = (vydaj.CastkaCelkem) / ((vydaj.SazbaDPH + 100) / 100);
        vydaj.CastkaDPH = vydaj.CastkaCelkem - vydaj.CastkaZaklad;
        vydaj.CastkaCelkem = round(vydaj.CastkaCelkem, BigDecimal.ROUND_HALF_UP);
        vydaj.CastkaDPH = round(vydaj.CastkaDPH, BigDecimal.ROUND_HALF_UP);
        vydaj.CastkaZaklad = round(vydaj.CastkaZaklad, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Only the save request is handled. The checks run in this order: an unparsable reply, a list
     * of error messages, status 0 for success, then status 18 for a VAT problem. Any other status
     * closes the progress dialog and shows nothing.
     */
    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
        switch (requestType) {
            case zapisVydaj:

                DialogHelper.INSTANCE.dismissProgressDialog();

                CallZapisVydajResult result = NetworkUtils.INSTANCE.parse(response, CallZapisVydajResult.class);
                if (result == null) {
                    Rtns.ShowAlertDialog(R.string.error, R.string.error_cost, this);
                    break;
                }

                if (result.Chyby != null) {
                    // Each server message goes on its own line of a single alert.
                    StringBuilder builder = new StringBuilder();

                    for (String chyba : result.Chyby) {
                        builder.append(chyba).append("\n");
                    }

                    Rtns.ShowAlertDialog(R.string.error, builder.toString(), this);
                    break;
                }

                if (result.Status == 0) {
                    // RESULT_OK reports success to the launching activity before this screen
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                }

                if (result.Status == 18) {
                    Rtns.ShowAlertDialog(R.string.error, R.string.wrongDPH, this);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
        // A network failure of any request type closes the progress dialog and shows a generic
        // connection error. The record keeps its edits, so it can be submitted again.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityEdit.FragEditType type = null;
        String curValue = null;

        switch (position) {
            case 18:
                countCost();
                adapter.notifyDataSetChanged();
                break;
            case 1:
                type = ActivityEdit.FragEditType.nazevVydaje;
                curValue = vydaj.Nazev;
                break;
            case 2:
                type = ActivityEdit.FragEditType.misto;
                curValue = vydaj.Misto;
                break;
            case 3:
                final GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // The picker is seeded from tempDate, read as UTC like the text it came from. Only
                // year, month and day are replaced, so the time of day from tempDate is kept.
                date.setTime(Utils.getDate(vydaj.tempDate));
                DatePickerDialog.OnDateSetListener o = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        date.set(year, monthOfYear, dayOfMonth);
                        // Datum and tempDate get the same text, so reopening the picker starts
                        // from the chosen day.
                        vydaj.Datum = vydaj.tempDate = Utils.getTimeForGraph(
                                "yyyy-MM-dd HH:mm:ss.SSS", date.getTime());
                        adapter.notifyDataSetChanged();
                    }
                };
                // DatePickerDialog takes a zero-based month, the same numbering Calendar.MONTH
                // returns, so no adjustment is needed.
                DatePickerDialog dialog = new DatePickerDialog(this, o, date.get(Calendar.YEAR), date
                        .get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            case 4:
                type = ActivityEdit.FragEditType.popis;
                curValue = vydaj.Popis;
                break;

            case 8:
                showEditList(SeznamMeta.TypSeznamu.mena, vydaj.MenaID);
                break;
            case 9:
                type = ActivityEdit.FragEditType.sazbaDPH;
                // Current values go to the editor as text; String.valueOf always writes a dot as
                // the decimal separator.
                curValue = String.valueOf(vydaj.SazbaDPH);
                break;
            case 10:
                type = ActivityEdit.FragEditType.castkaZaklad;
                curValue = String.valueOf(vydaj.CastkaZaklad);
                break;
            case 11:
                type = ActivityEdit.FragEditType.castkaCelkova;
                curValue = String.valueOf(vydaj.CastkaCelkem);
                break;
            case 12:
                type = ActivityEdit.FragEditType.castkaDPH;
                curValue = String.valueOf(vydaj.CastkaDPH);
                break;

            case 15:
                // The fuel type id is an int on the expense but the picker takes text, so it is
                // converted here and parsed back in handleEditList.
                showEditList(SeznamMeta.TypSeznamu.palivo, String.valueOf(vydaj.TypPalivaID));
                break;
            case 16:
                type = ActivityEdit.FragEditType.cenaLitr;
                curValue = String.valueOf(vydaj.CenaLitr);
                break;
            case 17:
                type = ActivityEdit.FragEditType.litru;
                curValue = String.valueOf(vydaj.PocetLitru);
                break;
            case 5:
                showEditList(SeznamMeta.TypSeznamu.servisniUkon, vydaj.ServisniUkonID);
                break;
            case 6:
                vydaj.Soukromy = !vydaj.Soukromy;
                adapter.notifyDataSetChanged();
                break;
            case 14:
                // Turning the fuel flag on grows the list from 15 to 19 rows, so the list scrolls
                // toward its end to bring the fuel rows into view.
                vydaj.Phm = !vydaj.Phm;
                adapter.notifyDataSetChanged();
                list.smoothScrollToPosition(parent.getAdapter().getCount());
                break;
            default:
                break;
        }

        // Only the cases that set type open the generic editor; the other cases have already done
        // their work above.
        if (type != null) {
            Intent intent = new Intent(this, ActivityEdit.class);
            intent.putExtra("value", curValue);
            intent.putExtra("type", type);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Opens the list picker for the given list type and passes the current id as value. The chosen
     * Seznam comes back through onActivityResult with request code 2.
     */
    private void showEditList(SeznamMeta.TypSeznamu type, String value) {
        Intent intent = new Intent(this,ActivityEditList.class);
        intent.putExtra("value", value);
        intent.putExtra("type", type);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onHeaderLeftBtnClick() {
    }

    @Override
    public void onHeaderRightBtnClick() {

        // Saving is ignored until the expense has arrived from the intent or the loader.
        if (vydaj == null)
            return;
        // This activity is passed as the listener, so the outcome arrives in onResponse or
        // onVolleyError.
        vydaj.zapisVydaj(vozidloId, vozidloDruh, getSupportFragmentManager(), this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result carries no data and leaves the expense unchanged.
        if (data == null)
            return;
        if (requestCode == 1) {

            // ActivityEdit reports which field was edited through the result code, which is read
            // here as an ordinal of FragEditType; the new text is in the data extra.
            this.handleEdit(ActivityEdit.FragEditType.values()[resultCode],data.getStringExtra("data"));
            return;
        }
        if (requestCode == 2) {
            this.handleEditList((Seznam) data.getSerializableExtra("data"));
            return;
        }
    }

    /**
     * Copies the edited text to the matching field. Editing the rate or the base recomputes VAT
     * and total from the base, while editing the total splits it back into base and VAT. VAT,
     * price per litre and litres are stored as entered, and the fuel amounts change only through
     * the recount row. If parsing fails, the field keeps its old value because the assignment
     * never happens, and the list is not refreshed.
     */
    private void handleEdit(ActivityEdit.FragEditType type,String data) {

        try {
            switch (type) {

                case nazevVydaje:

                    vydaj.Nazev = data;
                    break;
                case misto:
                    vydaj.Misto = data;
                    break;
                case popis:
                    vydaj.Popis = data;
                    break;
                case sazbaDPH:
                    vydaj.SazbaDPH = getDouble(data);
                    roundCost();
                    break;
                case castkaZaklad:
                    vydaj.CastkaZaklad = getDouble(data);
                    roundCost();
                    break;
                case castkaCelkova:
                    vydaj.CastkaCelkem = getDouble(data);
                    roundCostWithDPH();
                    break;
                case castkaDPH:
                    vydaj.CastkaDPH = getDouble(data);
                    break;
                case cenaLitr:
                    vydaj.CenaLitr = getDouble(data);
                    break;
                case litru:
                    vydaj.PocetLitru = getDouble(data);
                    break;
                default:
                    break;

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * A comma is accepted as the decimal separator, so "12,5" parses as 12.5. Other malformed text
     * throws NumberFormatException, which handleEdit catches.
     */
    private Double getDouble(String data) {
        return Double.valueOf(data != null ? data.replace(",", ".") : data);
    }

    /**
     * Stores the picked list item on the expense, keeping the id and the item object in step so
     * the adapter can show the item's text. Unknown list types return without a refresh.
     */
    private void handleEditList(Seznam polozka) {
        switch (polozka.typ) {
            case mena:
                vydaj.MenaID = polozka.ID;
                vydaj.Mena = polozka;
                break;
            case servisniUkon:
                // An item that lacks a value or an id counts as no service action. The selection
                // is then cleared to an empty id and a null item, which the row shows as the
                // noServisId text.
                if (polozka.Hodnota != null && polozka.ID != null) {
                    Log.d("ServisniUkon", polozka.ID);
                    vydaj.ServisniUkonID = polozka.ID;
                    vydaj.ServnisniUkon = polozka;
                } else {
                    vydaj.ServisniUkonID = "";
                    vydaj.ServnisniUkon = null;
                }
                break;
            case palivo:
                // Seznam holds the id as text, so it is parsed back into the int stored on the
                // expense.
                vydaj.TypPalivaID = Integer.valueOf(polozka.ID);
                vydaj.TypPalivaNazev = polozka.Hodnota;
                break;
            default:
                return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Lays out the expense at fixed positions: headers at 0, 7 and 13, switches at 6 and 14, the
     * recount row at 18 and value rows everywhere else. The rows hold no items, and every view
     * reads vydaj directly.
     */
    class VydajDetailAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public VydajDetailAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // There are no rows until vydaj exists. With the fuel flag off, the list stops after
            // position 14, which hides fuel type, price per litre, litres and the recount row (15
            // to 18).
            if (vydaj == null)
                return 0;
            if (vydaj.Phm)
                return 19;
            else
                return 15;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                case 7:
                case 13:
                    return 2;
                case 6:
                case 14:
                    return 3;

                case 18:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling header rows makes them unclickable, so onItemClick never sees positions 0,
            // 7 or 13.
            return getItemViewType(position) != 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            switch (getItemViewType(position)) {
                case 0:
                    v = inflateRecount(position, convertView, parent);
                    break;
                case 1:
                    v = inflateRest(position, convertView, parent);
                    break;
                case 2:
                    v = inflateCategory(position, convertView, parent);
                    break;
                case 3:
                    v = inflateSwitch(position, convertView, parent);
                    break;
            }
            return v;
        }

        /**
         * The recount row has a fixed layout that needs no data; its click is handled in
         * onItemClick.
         */
        private View inflateRecount(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_cost_recount, parent, false);
            }
            return convertView;
        }

        /**
         * A recycled view may come from any other value row, so every case sets the title, the
         * value and the icon, and rows without an icon clear it with null.
         */
        private View inflateRest(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_cost_rest, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.costItemTitle);
            TextView value = (TextView) convertView.findViewById(R.id.costItemValue);
            ImageView image = (ImageView) convertView.findViewById(R.id.costItemImage);

            // Tint
            ColorStateList csl = new ColorStateList((new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_enabled}}),
                    new int[]{ContextCompat.getColor(getApplicationContext(), R.color.SubtleTextColor),
                            ContextCompat.getColor(getApplicationContext(), R.color.SubtleTextColor)
                    });
            // Enabled and disabled states get the same colour, so the icon tint does not change
            // with the row state.
            image.setImageTintList(csl);
            switch (position) {
                case 1:
                    title.setText(R.string.title);
                    value.setText(vydaj.Nazev);
                    image.setImageResource(R.drawable.nazev_ico);
                    break;
                case 2:
                    title.setText(R.string.place);
                    value.setText(vydaj.Misto);
                    image.setImageResource(R.drawable.position_ico);
                    break;
                case 3:
                    title.setText(R.string.date);
                    // Datum is stored as text and shown as day.month.year.
                    value.setText(Utils.getCorrectTime("dd.MM.yyyy", vydaj.Datum));
                    image.setImageResource(R.drawable.datum_ico);
                    break;
                case 4:
                    title.setText(R.string.description);
                    value.setText(vydaj.Popis);
                    image.setImageResource(R.drawable.popis_ico);
                    break;
                case 5:
                    title.setText(R.string.servisId);
                    if (vydaj.ServnisniUkon != null)
                        value.setText(vydaj.ServnisniUkon.Hodnota);
                    else
                        value.setText(R.string.noServisId);

                    image.setImageResource(R.drawable.popis_ico);
                    break;

                case 8:
                    title.setText(R.string.currency);
                    if (vydaj.Mena != null)
                        value.setText(vydaj.Mena.Hodnota);
                    else
                        value.setText(null);
                    image.setImageResource(R.drawable.mena_ico);
                    break;
                case 9:
                    title.setText(R.string.vatPercent);
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma, which getDouble accepts. The rate shows one decimal and amounts show
                    // two.
                    value.setText(String.format("%.1f", vydaj.SazbaDPH));
                    image.setImageDrawable(null);
                    break;
                case 10:
                    title.setText(R.string.price);
                    value.setText(String.format("%.2f", vydaj.CastkaZaklad));
                    image.setImageDrawable(null);
                    break;
                case 11:
                    title.setText(R.string.total);
                    value.setText(String.format("%.2f", vydaj.CastkaCelkem));
                    image.setImageDrawable(null);
                    break;
                case 12:
                    title.setText(R.string.vat);
                    value.setText(String.format("%.2f", vydaj.CastkaDPH));
                    image.setImageDrawable(null);
                    break;
                case 15:
                    title.setText(R.string.fuelType);
                    value.setText(vydaj.TypPalivaNazev);
                    image.setImageDrawable(null);
                    break;
                case 16:
                    title.setText(R.string.pricePerLitre);
                    value.setText(String.format("%.2f", vydaj.CenaLitr));
                    image.setImageDrawable(null);
                    break;
                case 17:
                    title.setText(R.string.litres);
                    value.setText(String.format("%.2f", vydaj.PocetLitru));
                    image.setImageDrawable(null);
                    break;
            }

            return convertView;
        }

        /**
         * The toggle only mirrors Soukromy or Phm. The flag itself is flipped in onItemClick when
         * the row is clicked, and the refresh that follows redraws the toggle.
         */
        private View inflateSwitch(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_cost_switch, parent, false);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.costItemImage);

            // Tint
            ColorStateList csl = new ColorStateList((new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_enabled}}),
                    new int[]{ContextCompat.getColor(getApplicationContext(), R.color.SubtleTextColor),
                            ContextCompat.getColor(getApplicationContext(), R.color.SubtleTextColor)
                    });

            image.setImageTintList(csl);

            TextView title = (TextView) convertView.findViewById(R.id.costItemTitle);
            ToggleSwitcher toggle = (ToggleSwitcher) convertView.findViewById(R.id.costItemSwitch);

            switch (position) {
                case 6:
                    image.setImageResource(R.drawable.user_ico);
                    title.setText(R.string.costPrivate);
                    toggle.setChecked(vydaj.Soukromy);
                    break;
                case 14:
                    image.setImageResource(R.drawable.phm_ico);
                    title.setText(R.string.fuel);
                    toggle.setChecked(vydaj.Phm);
                    break;


            }
            return convertView;
        }

        /**
         * Section headings for the basic data, the amounts and the fuel block; the header rows
         * never receive clicks.
         */
        private View inflateCategory(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_cost_category, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.costItemTitle);

            switch (position) {
                case 0:
                    title.setText(R.string.baseInformation);
                    break;
                case 7:
                    title.setText(R.string.costTitle);
                    break;
                case 13:
                    title.setText(R.string.phmTitle);
                    break;
            }
            return convertView;
        }

    }

}
