#!/usr/bin/env bash
# Not a stand-in: installs and sets up a real WordPress from Debian's packages (wordpress,
# mariadb-server, PHP, apache2) at http://localhost, for the program's WordPress jobs.
# Pretty permalinks (so /wp-json/ answers), WP_ENVIRONMENT_TYPE "local" (so application passwords
# work over plain http), and a fresh application password that it prints with the URL and user.
# Run as root on Debian or Ubuntu. Running it again keeps the site and makes another password.
set -euo pipefail

SITE_URL=http://localhost
WP_USER=${WP_USER:-editor}
WP_PASS=${WP_PASS:-editor-password}
DB_NAME=wordpress
DB_USER=wordpress
DB_PASS=${DB_PASS:-wordpress-db-password}

export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s wordpress mariadb-server apache2 libapache2-mod-php php-mysql php-gd >/dev/null 2>&1; then
    apt-get update -q
    apt-get install -y -q wordpress mariadb-server apache2 libapache2-mod-php php-mysql php-gd curl
fi

# Databases and web server (no systemd needed).
service mariadb start >/dev/null
mysql -u root <<SQL
CREATE DATABASE IF NOT EXISTS $DB_NAME DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
GRANT ALL PRIVILEGES ON $DB_NAME.* TO '$DB_USER'@'localhost';
FLUSH PRIVILEGES;
SQL

# Debian's wordpress reads /etc/wordpress/config-<host>.php for the site's host name.
cat >/etc/wordpress/config-localhost.php <<PHP
<?php
define('DB_NAME', '$DB_NAME');
define('DB_USER', '$DB_USER');
define('DB_PASSWORD', '$DB_PASS');
define('DB_HOST', 'localhost');
define('WP_HOME', '$SITE_URL');
define('WP_SITEURL', '$SITE_URL');
define('WP_CONTENT_DIR', '/var/lib/wordpress/wp-content');
define('WP_ENVIRONMENT_TYPE', 'local');
define('FS_METHOD', 'direct');
PHP
chmod 640 /etc/wordpress/config-localhost.php
chgrp www-data /etc/wordpress/config-localhost.php
mkdir -p /var/lib/wordpress/wp-content/uploads
chown -R www-data:www-data /var/lib/wordpress/wp-content/uploads

# The site at the server's root; the rewrite rules of pretty permalinks live here, since Debian's
# /usr/share/wordpress has no writable .htaccess.
cat >/etc/apache2/sites-available/wordpress-local.conf <<'CONF'
<VirtualHost *:80>
    ServerName localhost
    DocumentRoot /usr/share/wordpress
    Alias /wp-content /var/lib/wordpress/wp-content
    <Directory /usr/share/wordpress>
        Options FollowSymLinks
        AllowOverride None
        Require all granted
        RewriteEngine On
        RewriteBase /
        RewriteRule ^index\.php$ - [L]
        RewriteCond %{REQUEST_FILENAME} !-f
        RewriteCond %{REQUEST_FILENAME} !-d
        RewriteRule . /index.php [L]
    </Directory>
    <Directory /var/lib/wordpress/wp-content>
        Options FollowSymLinks
        Require all granted
    </Directory>
    # Hands the Authorization header (application passwords) to PHP.
    SetEnvIf Authorization "(.*)" HTTP_AUTHORIZATION=$1
</VirtualHost>
CONF
a2enmod -q rewrite >/dev/null
echo 'ServerName localhost' >/etc/apache2/conf-available/servername.conf
a2enconf -q servername >/dev/null
a2dissite -q 000-default >/dev/null 2>&1 || true
a2ensite -q wordpress-local >/dev/null
service apache2 restart >/dev/null

# Install the site (once), set pretty permalinks and make an application password.
cd /usr/share/wordpress
php -d display_errors=stderr -r '
    $_SERVER["HTTP_HOST"] = "localhost";
    $_SERVER["REQUEST_URI"] = "/";
    define("WP_INSTALLING", true);
    require "wp-load.php";
    require_once ABSPATH . "wp-admin/includes/upgrade.php";
    [$user, $pass] = array_slice($argv, 1);
    if (!is_blog_installed()) {
        wp_install("Local WordPress", $user, $user . "@example.com", true, "", wp_slash($pass));
    }
    update_option("permalink_structure", "/%postname%/");
    $account = get_user_by("login", $user);
    [$password] = WP_Application_Passwords::create_new_application_password(
        $account->ID, ["name" => "Publisher " . gmdate("Y-m-d H:i:s")]);
    echo $password, "\n";
' "$WP_USER" "$WP_PASS" >/tmp/wp-app-password.$$
APP_PASSWORD=$(tail -n 1 /tmp/wp-app-password.$$)
rm -f /tmp/wp-app-password.$$

# The REST API must answer under pretty permalinks.
curl -fsS -o /dev/null "$SITE_URL/wp-json/wp/v2/categories" \
    || { echo "WordPress REST API does not answer at $SITE_URL/wp-json/" >&2; exit 1; }

echo "WordPress is ready. Enter these in the program (Settings > WordPress sites, or the setup wizard):"
echo "  Site URL:             $SITE_URL"
echo "  User:                 $WP_USER"
echo "  Application password: $APP_PASSWORD"
echo "(Dashboard: $SITE_URL/wp-admin/ as $WP_USER / $WP_PASS)"
