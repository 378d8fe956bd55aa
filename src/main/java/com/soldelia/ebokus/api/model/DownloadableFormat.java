/*
 * Maps one downloadable format of a book to and from JSON: its drm and name strings, a numeric
 * format_id and a list of countries. The JSON key format_id is bound through getFormatId and
 * setFormatId by their annotations, not by the method names.
 */
package com.soldelia.ebokus.api.model;

import com.soldelia.ebokus.api.model.base.BaseModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
@JsonPropertyOrder({
		"drm",
		"name",
		"format_id",
		"disallowedCountries"
})
public class DownloadableFormat extends BaseModel {
	@JsonProperty("drm")
	private String drm = "";
	@JsonProperty("name")
	private String name = "";
	@JsonProperty("format_id")
	private int format_id = 0;
	// Null rather than an empty list when the JSON leaves it out, so check for null before
	// iterating.
	@JsonProperty("disallowedCountries")
	private List<String> disallowedCountries = null;

	@JsonProperty("drm")
	public String getDrm() {
		return drm;
	}

	@JsonProperty("drm")
	public void setDrm(String drm) {
		this.drm = drm;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("format_id")
	public int getFormatId() {
		return format_id;
	}

	@JsonProperty("format_id")
	public void setFormatId(int format_id) {
		this.format_id = format_id;
	}

	@JsonProperty("disallowedCountries")
	public List<String> getDisallowedCountries() {
		return disallowedCountries;
	}

	@JsonProperty("disallowedCountries")
	public void setDisallowedCountries(List<String> disallowedCountries) {
		this.disallowedCountries = disallowedCountries;
	}
}
