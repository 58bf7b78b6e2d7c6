package com.quataro.storage;

import java.io.Serializable;

/**
 * This interface specifies all classes that create
 * query beans requesting aggregative data. These
 * beans should be as dumb as the <code>ObjectQueryBean</code>
 * ones.
 */
public interface SummaryQueryBean extends Serializable {

}
