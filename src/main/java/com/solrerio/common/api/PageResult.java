/*
 * Immutable page of rows carrying its page number, page size and total count.
 */
package com.solrerio.common.api;

import java.util.List;

public record PageResult<T>(
        long page,
        long size,
        long total,
        List<T> rows
) {
}
