/*
 * Binds report elements to expandable list rows and meters how many interpretations a non-premium
 * user may read. setItems copies the given elements into the adapter's own list, and
 * onBindViewHolder fills each recycled row from one element. Expanding a row by click, or binding
 * an element flagged as always expanded, raises a count kept in the shared settings store. Rows
 * whose count is above ten are gated: for non-premium users the expanded text then shows only the
 * usage line. The zoom callback stores the text scale in the same settings, so pinch zoom and
 * quota state are both read from that store on every bind.
 */
package app.chart;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import astro.model.Element;
import astro.model.Planet;

import app.diagram.AstroResourcesManager;
import app.diagram.ReportElement;

import app.prefs.ZoomTouchListener;

import com.meltetro.astronobel.R;
import com.meltetro.commons.utils.PartnerAppComponent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.render.PlatformPaint;

import app.core.AppEnv;

public class InterpretationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public List<ReportElement> items;
    public boolean selectable;
    /**
     * Adapter position of the row the user expanded, or -1 when none is. Rows flagged as always
     * selected are tracked by their own flag, not by this field.
     */
    public int selectedPosition = -1;
    /**
     * Settings store read on every bind for both the interpretation count and the zoom level.
     */
    public AstroResourcesManager.AstroSettings quotaStore;
    /**
     * Set in onCreateViewHolder and cast to RecyclerView in the click handler, which can run only
     * after a holder exists, so it is set by then.
     */
    public ViewGroup parentView;

    public InterpretationAdapter(Context context) {
        this.context = context;
        this.quotaStore = AstroResourcesManager.getSettings();
        this.items = new ArrayList<>();
    }


    public class InterpretationHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView symbolView;
        public ImageView imageView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView contentView;
        public TextView detailedView;
        public ImageView expandedImageView;
        public PartnerAppComponent partnerApp;

        public InterpretationHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView;
            symbolView = itemView.findViewById(R.id.recycler_view_symbol);
            // The symbol text is drawn with the astro font, so plain-text codes set on this view
            // render in that typeface.
            symbolView.setTypeface(PlatformPaint.loadTypeface(itemView.getContext(), "astrofont.ttf"));
            imageView = itemView.findViewById(R.id.recycler_view_image);
            titleView = itemView.findViewById(R.id.recycler_view_title);
            subtitleView = itemView.findViewById(R.id.recycler_view_subtitle);
            contentView = itemView.findViewById(R.id.recycler_view_content);
            detailedView = itemView.findViewById(R.id.recycler_view_detailed_content);
            expandedImageView = itemView.findViewById(R.id.recycler_view_expanded_image);
            partnerApp = itemView.findViewById(R.id.partner_app);
        }
    }


    public void setSelectable(boolean selectable) {
        // Clears any user expansion so that a row expanded under the old mode does not stay open.
        selectedPosition = -1;
        this.selectable = selectable;
    }


    public void setItems(List<ReportElement> items) {
        // Copies into the adapter's own list, so later changes to the caller's list do not reach
        // the adapter until setItems is called again.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    // Counts one more read interpretation for today, stopping once past the free limit.
    public final void incrementQuota() {
        Calendar cal = Calendar.getInstance();
        // Example: a stored count of 10 becomes 11 and is saved. At 11, the next call computes 12,
        // which is not saved, so the stored value never goes above 11.
        int count = quotaStore.getCityOffsetMinutes("interpretations.quota", cal);
        if (++count <= 11) {
            quotaStore.setCityOffset("interpretations.quota", cal, count);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof InterpretationHolder)) {
            return;
        }
        final InterpretationHolder h = (InterpretationHolder) holder;
        ReportElement reportElement = items.get(position);
        // A row is open if the user expanded it or if the element itself is flagged as selected.
        final boolean selected = (position == selectedPosition) || reportElement.selected;

        // Only rows with non-empty text can toggle, and permanently selected rows cannot be
        // collapsed.
        boolean clickable = selectable && reportElement.text != null && reportElement.text.length() > 0 && !reportElement.selected;
        View.OnClickListener clickListener = !clickable ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebinds the previously expanded row so that it collapses, because only one
                // user-expanded row is tracked.
                if (selectedPosition != -1) {
                    notifyItemChanged(selectedPosition);
                }
                // Uses the selected value captured when this row was bound: clicking an open row
                // collapses it, and clicking a closed row makes it the expanded one.
                selectedPosition = selected ? -1 : holder.getAdapterPosition();
                ((RecyclerView)parentView).getLayoutManager().scrollToPosition(holder.getAdapterPosition());
                // Only expanding counts as a read; collapsing leaves the quota unchanged.
                if (!selected) {
                    incrementQuota();
                }
                notifyItemChanged(holder.getAdapterPosition());
            }
        };

        // Visibility is reset on every bind because holders are reused, and a Sun or Moon row
        // would otherwise leave its image shown on the next element bound to that holder.
        h.symbolView.setVisibility(View.VISIBLE);
        h.imageView.setVisibility(View.GONE);

        // A null click listener leaves the row responsive to zoom gestures while ignoring taps.
        h.rootView.setOnTouchListener(new ZoomTouchListener(h.rootView, scaleHandler, clickListener));

        String userCode = reportElement.key;
        if (userCode.startsWith(Planet.PlanetType.MOON.name()) || userCode.startsWith(Planet.PlanetType.SUN.name())) {
            // The element key maps to a string resource, whose value is then used as a drawable
            // name to find the image.
            String resourceKey = AppEnv.getInstance().getStringResource(userCode);
            int resourceId = AppEnv.getInstance().getDrawableId(resourceKey);
            h.symbolView.setVisibility(View.GONE);
            h.imageView.setVisibility(View.VISIBLE);
            h.imageView.setImageDrawable(context.getDrawable(resourceId));
        } else {
            boolean isMoonNode = userCode.startsWith(Element.codePrefix);
            // Keys with the element code prefix show only that prefix as the symbol; other keys
            // show the key itself.
            h.symbolView.setText(!isMoonNode ? userCode : Element.codePrefix);

            h.symbolView.setRotation(userCode.equals(Element.WATER.code) || userCode.equals(Element.EARTH.code) ? 180 : 0);

            if (userCode.equals(Element.AIR.code) || userCode.equals(Element.EARTH.code)) {
                // Strike-through is explicitly cleared in the else branch because a recycled view
                // keeps its paint flags.
                h.symbolView.setPaintFlags(h.symbolView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                h.symbolView.setPaintFlags(h.symbolView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        h.titleView.setText(reportElement.title);
        h.subtitleView.setText(reportElement.summary);
        h.contentView.setVisibility(reportElement.details != null && reportElement.details.length() > 0 ? View.VISIBLE : View.GONE);
        h.contentView.setText(reportElement.details);

        Calendar calendar = Calendar.getInstance();
        int count = quotaStore.getCityOffsetMinutes("interpretations.quota", calendar);

        boolean proMember = ChartUtils.isPremium();

        // Example: for a non-premium user with a stored count of 3, the text starts with the usage
        // string formatted with 10 and 3, then a blank line, and the item text follows.
        String detailedText = proMember ? "" : String.format(context.getString(R.string.interpretations_usage), 10, count) + "\n" + "\n";
        h.partnerApp.setVisibility(View.GONE);
        // Once the stored count reaches 11, non-premium rows show only the usage line and no
        // partner-app button.
        final boolean hasQuota = count <= 10 || proMember;
        if (hasQuota){
            if (reportElement.text != null) {
                detailedText += reportElement.text;
            }

            if (selected) {
                h.partnerApp.configure("com.meltetro.speechit", "READ", (i) -> {
                    putSharedText(reportElement, i);
                });

                h.partnerApp.setVisibility(View.VISIBLE);
            }
        }

        SpannableString spannableString = new SpannableString(detailedText);
        // The size span covers the whole text and uses the current zoom scale, so each rebind
        // picks up a changed zoom.
        spannableString.setSpan(new RelativeSizeSpan(scaleHandler.getScale()), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        h.detailedView.setText(spannableString);

        h.detailedView.setVisibility(selected ? View.VISIBLE : View.GONE);

        h.expandedImageView.setVisibility(!clickable ? View.GONE : View.VISIBLE);
        h.expandedImageView.setImageDrawable(context.getDrawable(selected ? R.drawable.ic_collapse : R.drawable.ic_expand));

        // Items that are always expanded count toward the quota as well.
        if (reportElement.selected) {
            incrementQuota();
        }
    }

    /**
     * Attaches the element's text to the intent as plain-text clip data labelled "Text".
     */
    public static void putSharedText(ReportElement reportElement, Intent i) {
        ClipData cd = new ClipData("Text", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(reportElement.text));
        i.setClipData(cd);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        parentView = parent;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The row is not attached here; RecyclerView attaches it itself.
        View view = layoutInflater.inflate(R.layout.fragment_report_view_item, parent, false);
        return new InterpretationHolder(view);
    }

    public ZoomTouchListener.ZoomCallback scaleHandler = new ZoomTouchListener.ZoomCallback() {

        @Override
        public float getScale() {
            return quotaStore.getZoomLevel();
        }

        @Override
        public void setScale(float scale) {
            quotaStore.setZoomLevel(scale);
            // Only the expanded row is rebound, since only its detailed text uses the scaled span.
            notifyItemChanged(selectedPosition);
        }

        @Override
        public float getMaxScale() {
            // Zoom is bounded between 0.8 and 2 times the base text size.
            return 2F;
        }

        @Override
        public float getMinScale() {
            return 0.8F;
        }
    };
}
