// Stand-in for the messaging platform's ordered map.
package com.neeve.lang;

import java.util.LinkedHashMap;

public class XLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
}
