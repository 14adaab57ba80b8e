package com.meldelix.gson;

/**
 * Interface to a cache
 * @param <K> key element
 * @param <V> value element
 */
interface Cache<K,V> {
    /**
     * Stores value under key; getElement and removeElement look it up by that same key.
     */
    public void addElement(K key, V value);
    public V getElement(K key);
    public V removeElement(K key);
}
