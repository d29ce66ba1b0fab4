/*
 * Supplies a comment list screen with its URLs, image fetcher and analytics thread id.
 */
package interfaces;

import images_library.ImageFetcher;

public interface CommentListInterface {
    String getCommentListUrl();

    String getNewCommentUrl();

    ImageFetcher getImageFetcher();

    int getAnalyticThreadId();
}
