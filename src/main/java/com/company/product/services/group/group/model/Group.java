package com.company.product.services.group.group.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

/** A folder of jobs; groups nest under a parent group. */
@Entity
@Table(name = "JobGroups")
@Getter
@Setter
public class Group implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	@ManyToOne
	@JoinColumn(name = "parentId")
	private Group group;
}
