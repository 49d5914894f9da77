/*
 * A SearchView that exposes its query text field as the extended auto-complete type when the
 * layout supplies one, finding it by ID and caching it.
 */
package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;

import com.internetradio.Mali.R;

import bratania.android.fad7.utils.ViewFinder;

public class SearchViewEx extends SearchView {

    private SearchViewSearchAutoCompleteEx searchAutoComplete;

    public SearchViewEx(Context context) {
        super(context);
    }

    public SearchViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx() {
        if (searchAutoComplete == null) {
            View v = ViewFinder.find(this, R.id.search_src_text);
            // Returns null when the field is missing or of another type, and looks it up again on
            // the next call.
            if (v instanceof SearchViewSearchAutoCompleteEx)
                searchAutoComplete = (SearchViewSearchAutoCompleteEx) v;
        }
        return searchAutoComplete;
    }

}
