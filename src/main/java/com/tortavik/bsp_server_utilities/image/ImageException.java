package com.tortavik.bsp_server_utilities.image;

/**
 * A picture that could not be had. {@code key} names the reason (not_an_image, too_many_pixels,
 * bad_address, http, too_big, timed_out, unreachable, no_file, no_source) and is what the panel
 * editor shows; {@code detail} fills it in (a status code, a size, a file name).
 */
public final class ImageException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String detail;

    public ImageException(String key, String detail) {
        super(detail.isEmpty() ? key : key + " " + detail);
        this.key = key;
        this.detail = detail;
    }

    public String key() {
        return key;
    }

    public String detail() {
        return detail;
    }
}
