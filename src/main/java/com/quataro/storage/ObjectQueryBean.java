package com.quataro.storage;

import java.io.Serializable;

/**
 * An interface for classes capable of defining
 * a query to obtain data objects. One query class is 
 * responsible of one request and one request alone. A
 * query bean does not contain a smart data structure for
 * querying several elements at once, but instead allows
 * the querying of a certain kind of objects with respect
 * to a certain criteria. One query per criteria class.
 * Aggregative data - i.e. such with summaries, averages, 
 * etc. - is obtained via the <code>SummaryQueryBean</code>
 * class. 
 *
 * Concrete implementations can be quite complex, or very
 * simple as long as they comply with the specifications.
 * See the mechanism in action for examples. There are 
 * currently at least two implementations: one remote 
 * (RMI-based) implementation which is mainly a proxy for
 * the local one, which achieves the actual job. The local
 * implementation can use any possible way of fetching 
 * data - SQL, files, RAM, etc.
 */
public interface ObjectQueryBean extends Serializable {

}
