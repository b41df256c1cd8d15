package io.raldavio.ksb.utils;

/**
 * Dotted numeric version such as "6.9.2". Text after the numeric part, e.g. "-SNAPSHOT" or
 * " build 123", is ignored; missing parts count as 0.
 */
public final class Version implements Comparable<Version> {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * Throws VersionFormatException when the text does not start with a number.
     */
    public static Version parseVersion(String input) {
        if (input == null) {
            throw new VersionFormatException("Version is null");
        }

        String numeric = input.trim().split("[^0-9.]", 2)[0];
        String[] tokens = numeric.split("\\.");
        if (numeric.isEmpty() || tokens.length == 0) {
            throw new VersionFormatException(String.format("Invalid version: '%s'", input));
        }

        int[] parts = new int[tokens.length];
        try {
            for (int i = 0; i < tokens.length; i++) {
                parts[i] = Integer.parseInt(tokens[i]);
            }
        } catch (NumberFormatException ex) {
            throw new VersionFormatException(String.format("Invalid version: '%s'", input));
        }

        return new Version(parts);
    }

    public boolean isGreaterThanOrEqualTo(Version other) {
        return compareTo(other) >= 0;
    }

    public boolean isLowerThanOrEqualTo(Version other) {
        return compareTo(other) <= 0;
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int left = i < parts.length ? parts[i] : 0;
            int right = i < other.parts.length ? other.parts[i] : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    /**
     * Unchecked, so constant versions can be parsed without a try block.
     */
    public static class VersionFormatException extends RuntimeException {
        public VersionFormatException(String message) {
            super(message);
        }
    }
}
