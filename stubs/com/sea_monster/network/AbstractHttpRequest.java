// Stand-in for the RongCloud IM SDK (sea_monster network library): request type.
package com.sea_monster.network;

public abstract class AbstractHttpRequest<T> {
}
