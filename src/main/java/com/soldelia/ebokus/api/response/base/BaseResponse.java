package com.soldelia.ebokus.api.response.base;

import java.io.Serializable;

/**
 * BaseResponse.java
 * <p/>
 * A class to represent all responses.
 */
public class BaseResponse<T extends Serializable> implements Serializable {
}
