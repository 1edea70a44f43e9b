// Stand-in for the app framework core's base class of its services (the maker's library is not
// used here).
package com.tencent.tac;

public abstract class TACBaseService {
}
