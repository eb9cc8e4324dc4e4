/*
 * Spring Data CRUD access to places, keyed by the venue id they share.
 */
package com.ro.lib.content.repo;

import com.ro.lib.content.entity.restaurant.RestaurantEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RestaurantRepository extends JpaRepository<RestaurantEntity, Long> {
}
