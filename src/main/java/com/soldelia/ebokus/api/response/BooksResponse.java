package com.soldelia.ebokus.api.response;

import com.soldelia.ebokus.api.model.CustomerBook;
import com.soldelia.ebokus.api.response.base.BaseResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * BooksResponse.java
 * <p/>
 * A class that holds the customer books from the __books__ API call.
 */
public class BooksResponse extends BaseResponse {

	@JsonProperty("books")
	private ArrayList<CustomerBook> mCustomerBooks;

	@JsonProperty("books")
	public ArrayList<CustomerBook> getBooks() {
		return mCustomerBooks;
	}

	@JsonProperty("books")
	public void setBooks(ArrayList<CustomerBook> response) {
		this.mCustomerBooks = response;
	}
}
