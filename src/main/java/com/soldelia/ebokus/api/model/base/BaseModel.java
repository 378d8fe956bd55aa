package com.soldelia.ebokus.api.model.base;

import java.io.Serializable;

/**
 * Base of the models that the server's JSON is mapped onto.
 */
public abstract class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
