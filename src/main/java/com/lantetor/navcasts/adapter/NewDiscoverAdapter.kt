/*
 * Declares NewDiscoverAdapter as an empty class with no members or supertype.
 */
package com.lantetor.navcasts.adapter

class NewDiscoverAdapter
