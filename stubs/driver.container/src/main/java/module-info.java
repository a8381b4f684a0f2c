// Stand-in module driver.container.
module driver.container {
    exports com.calnolio.driver.container;
}
