/*
 * Starts the Spring Boot application, whose auto-configuration picks up the controllers and
 * repositories in this package tree.
 */
package ai.advance.jumei

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class JumeiApplication {

	static void main(String[] args) {
		SpringApplication.run JumeiApplication, args
	}
}
