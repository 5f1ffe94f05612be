/*
 * Boots the Spring application context for the OAuth server and turns on execution of @Scheduled
 * methods through @EnableScheduling.
 */
package uz.alva.oneidoauth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class OneidOauthApplication {
    public static void main(String[] args) {
        SpringApplication.run(OneidOauthApplication.class, args);
    }
}
