// Stand-in for the messaging platform's ordered map keyed by long.
package com.neeve.lang;

import java.util.LinkedHashMap;

public class XLongLinkedHashMap<V> extends LinkedHashMap<Long, V> {
}
