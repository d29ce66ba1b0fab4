package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

// Stand-in for Google Play services' PlusShare: its Builder makes a plain ACTION_SEND share intent.
public final class PlusShare {

    private PlusShare() {}

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            this.contentUrl = uri;
            return this;
        }

        /**
         * The text and the address travel together in EXTRA_TEXT ("text address"), as a plain share
         * target reads only that extra.
         */
        public Intent getIntent() {
            StringBuilder sb = new StringBuilder();
            if (text != null) sb.append(text);
            if (contentUrl != null) sb.append(sb.length() > 0 ? " " : "").append(contentUrl.toString());
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            return intent;
        }
    }
}
