/*
 * Local table of villages, each holding the server's online_id and a village name, both exposed to
 * Gson.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name="Village")
public class Village extends Model {
	@Expose
	@Column(name = "online_id")
	public int online_id;
	@Expose
	@Column(name = "village_name")
	public String village_name;
}
