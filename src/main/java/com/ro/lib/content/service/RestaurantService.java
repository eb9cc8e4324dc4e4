/*
 * Reads places by venue id for other services.
 */
package com.ro.lib.content.service;

import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RestaurantService {

    @Autowired
    private RestaurantRepository restaurantRepo;

    /**
     * Spring Data findOne returns null when no place has this venue id.
     */
    public RestaurantEntity getById(long venueId) {
        return restaurantRepo.findOne(venueId);
    }
}
