package io.raldavio.ksb.utils.docker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Docker image reference, [registry[:port]/]path[:tag][@digest]. The constructor throws
 * IllegalArgumentException for a reference that does not follow that grammar; nothing else is kept.
 */
public class ImageName {
    private static final String COMPONENT = "[a-z0-9]+(?:(?:[._]|__|-+)[a-z0-9]+)*";
    private static final String DOMAIN_PART = "(?:[a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9])";
    private static final String DOMAIN = DOMAIN_PART + "(?:\\." + DOMAIN_PART + ")*(?::[0-9]+)?";
    private static final String TAG = "[\\w][\\w.-]{0,127}";
    private static final String DIGEST = "[A-Za-z][A-Za-z0-9]*(?:[-_+.][A-Za-z][A-Za-z0-9]*)*:[0-9a-fA-F]{32,}";
    private static final Pattern REFERENCE = Pattern.compile(
            "^(?:(" + DOMAIN + ")/)?(" + COMPONENT + "(?:/" + COMPONENT + ")*)(?::(" + TAG + "))?(?:@(" + DIGEST + "))?$");

    public ImageName(String reference) {
        if (reference == null || reference.isEmpty()) {
            throw new IllegalArgumentException("Image name is empty");
        }

        Matcher matcher = REFERENCE.matcher(reference);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(String.format("Invalid image name: '%s'", reference));
        }

        // A first part without a dot, port or "localhost" is a path component, so it must be
        // lower case too ("Team/agent" is refused).
        String first = matcher.group(1);
        if (first != null && !first.contains(".") && !first.contains(":") && !first.equals("localhost")
                && !first.matches(COMPONENT)) {
            throw new IllegalArgumentException(String.format("Invalid image name: '%s'", reference));
        }
    }
}
