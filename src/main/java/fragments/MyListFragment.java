/*
 * A list fragment that picks its row layout by comparing section with localized titles upper-cased
 * in locale; the forums and other-videos sections get their own layouts, and every other section
 * uses row.
 */
package fragments;

import com.peldatra.R;

public class MyListFragment extends MyBaseListFragment {
	public int row = R.layout.row;

	@Override
	protected int getRowResourceLayout() {
		if (section.equals(getActivity().getString(R.string.title_forums)
				.toUpperCase(locale))) {
			return R.layout.row_forum_list_index;
		}
		if (section.equals(getActivity().getString(R.string.other_videos)
				.toUpperCase(locale))) {
			return R.layout.row_user_video;
		}
		return row;
	}
}
