/*
 * Holds one review request text taken from an element of an option response's contents array.
 * Option fills it through the setter, and toString prints it for logging.
 */
package jp.co.bravazo.android.fortune_lib.model.option;

/**
 * Json bean for single content holding a review request text.
 */
public class Content {

    /**
     * Named after the JSON key review_request_text, whose value Option copies in.
     */
    private String review_request_text;

    public String getReview_request_text() {
        return review_request_text;
    }

    public void setReview_request_text(String review_request_text) {
        this.review_request_text = review_request_text;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Content [");
        sb.append("review_request_text=").append(review_request_text);
        sb.append("]");
        return sb.toString();
    }
}
